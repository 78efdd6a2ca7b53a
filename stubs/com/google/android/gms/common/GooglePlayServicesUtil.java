package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Stands in for Google Play services' GooglePlayServicesUtil: the services are always there and
 * up to date, so there is no error to resolve.
 */
public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Null: SUCCESS has no error screen. */
	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		// Null for every error code, unlike the library.
		return null;
	}
}
