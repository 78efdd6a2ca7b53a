package com.google.android.gms.auth;

/**
 * Stands in for Google Play services' GoogleAuthException: a token request that failed.
 */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
