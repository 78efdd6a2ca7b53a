/*
 * Logging under the one tag "Assistant": debug calls without a Throwable do nothing, while error,
 * warn and log write at error, warn and info level.
 */
package mobi.dorvaza.util;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
    }

    public static void error(String message) {
        Log.e("Assistant", message);
    }

    public static void error(String format, Object arg) {
        Log.e("Assistant", String.format(format, arg));
    }

    public static void debug(String format, Object arg) {
    }

    /**
     * Unlike the other debug overloads this one writes, at error level and with the stack trace.
     */
    public static void debug(String message, Throwable t) {
        Log.e("Assistant", message, t);
    }

    public static void debug(String format, Object arg1, Object arg2) {
    }

    public static void debug(String format, Object... args) {
    }

    public static void log(String format, Object... args) {
        // With no arguments the format is written as is, so a literal % in a plain message does
        // not make String.format throw.
        Log.i("Assistant", args.length == 0 ? format : String.format(format, args));
    }

    public static void warn(String message) {
        Log.w("Assistant", message);
    }

    public static void error(String message, Throwable t) {
        // Log.wtf reports a condition that should never happen; depending on system settings it
        // can end the process.
        Log.wtf("Assistant", message, t);
    }
}
