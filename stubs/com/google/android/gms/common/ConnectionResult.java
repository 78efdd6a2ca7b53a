package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult: the status codes of the services check.
 */
public final class ConnectionResult {
	/**
	 * Only four of the library's status codes are defined here.
	 */
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_INVALID = 9;
}
