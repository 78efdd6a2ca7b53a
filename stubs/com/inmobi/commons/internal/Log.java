package com.inmobi.commons.internal;

/**
 * Stand-in for the InMobi commons library's debug log (an outside ad service): writes to the
 * Android log at debug level.
 */
public class Log {
	public static void debug(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void debug(String tag, String message, Throwable t) {
		android.util.Log.d(tag, message, t);
	}
}
