package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stands in for Google Play services' UserRecoverableAuthException: a token request the user can
 * let through on the screen its intent opens.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
