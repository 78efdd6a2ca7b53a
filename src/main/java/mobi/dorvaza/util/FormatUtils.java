/*
 * Shared date and time patterns for display, plus a helper that upper-cases the first character of
 * a string.
 */
package mobi.dorvaza.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FormatUtils {

    /**
     * "HH:mm" is 24-hour time, so hour 14 and minute 5 print as 14:05.
     */
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static DateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy");

    public static DateFormat dayMonthFormat = new SimpleDateFormat("dd.MM");

    public static DateFormat weekdayDayMonthFormat = new SimpleDateFormat("EEE dd.MM");

    public static DateFormat longDateFormat = new SimpleDateFormat("EEEE, dd.MM.yy");

    public static DateFormat fullDateFormat = new SimpleDateFormat("dd.MM.yyyy, EEEE");

    public static DateFormat weekdayFormat = new SimpleDateFormat("EEEE");

    /**
     * Needs a non-null, non-empty string, because substring(0, 1) throws on an empty one; "monday"
     * becomes "Monday" and the rest is left unchanged.
     */
    public static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1, str.length());
    }
}
