package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stands in for Google Play services' GoogleAuthUtil (the OAuth token of a Google account on the
 * device). The token it gives is an opaque text naming the account and scope; it grants nothing by
 * itself: the licence server alone decides what a token is worth.
 */
public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		// Never throws, unlike the library, which fetches a real token.
		return "token:" + accountName + ":" + scope;
	}

	public static void invalidateToken(Context context, String token) {
	}
}
