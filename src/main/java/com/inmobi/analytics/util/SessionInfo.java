/*
 * Reads and writes the session keys in one private preferences file, and commits each write
 * synchronously before returning. storeSessionId and storeFirstTime are separate calls.
 * removeSessionId clears both session keys while keeping the app id.
 */
package com.inmobi.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The open session, kept in preferences so that it outlives the process: the app id, a random
 * session id (null when no session is open) and the session's start time in seconds since the
 * epoch.
 */
public class SessionInfo {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("IMAnalyticsSession", Context.MODE_PRIVATE);
	}

	public static String getSessionId(Context context) {
		return prefs(context).getString("sessionId", null);
	}

	public static String getAppId(Context context) {
		return prefs(context).getString("appId", null);
	}

	public static void storeAppId(Context context, String appId) {
		prefs(context).edit().putString("appId", appId).commit();
	}

	public static void storeSessionId(Context context) {
		// Each call replaces any stored id with a new random UUID.
		prefs(context).edit().putString("sessionId", UUID.randomUUID().toString()).commit();
	}

	/** Stores the current time as the session's start. */
	public static void storeFirstTime(Context context) {
		// Milliseconds are divided down to whole seconds and stored as text, so 12345678 ms is
		// stored as 12345.
		prefs(context).edit().putString("sessionTime", Long.toString(System.currentTimeMillis() / 1000)).commit();
	}

	public static String getSessionTime(Context context) {
		return prefs(context).getString("sessionTime", null);
	}

	public static void removeSessionId(Context context) {
		prefs(context).edit().remove("sessionId").remove("sessionTime").commit();
	}
}
