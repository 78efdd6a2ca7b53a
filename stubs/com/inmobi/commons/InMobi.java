package com.inmobi.commons;

import android.content.Context;

/**
 * Stand-in for the InMobi commons library's entry class (an outside ad service): keeps the app id
 * given at initialize for the analytics and action code to read.
 */
public class InMobi {
	private static String appId;

	public static void initialize(Context context, String appId) {
		// Only keeps the id; the InMobi SDK's own initialize also sets the SDK up.
		InMobi.appId = appId;
	}

	public static String getAppId() {
		return appId;
	}
}
