package com.inmobi.commons.internal;

import android.content.Context;
import android.view.Display;

/**
 * Stand-in for the InMobi commons library's device helpers (an outside ad service): the user agent
 * and display rotation, and the application context they were given.
 */
public class InternalSDKUtil {
	private static Context context;

	public static void setContext(Context context) {
		InternalSDKUtil.context = context;
	}

	public static void initialize(Context context) {
		if (InternalSDKUtil.context == null) {
			setContext(context.getApplicationContext());
		}
	}

	public static String getUserAgent(Context context) {
		return System.getProperty("http.agent");
	}

	public static int getDisplayRotation(Display display) {
		return display.getRotation();
	}
}
