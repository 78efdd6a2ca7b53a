/*
 * Holds a 24-hour time of day together with the meridiem the user spoke. It is built from a
 * Calendar or from parts, and turned back into a Calendar for today or into an "HH:mm" string.
 */
package mobi.dorvaza.client.model;

import java.util.Calendar;

/**
 * A time of day. The meridiem is set when the user said it ("8 pm"), else it is null.
 */
public class Time {
    public final int hour;
    public final int minute;
    public final Meridiem meridiem;

    /**
     * Reads HOUR_OF_DAY, 0 to 23, and leaves the meridiem null because nothing was spoken.
     */
    public Time(Calendar calendar) {
        this(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), null);
    }

    public Time(int hour, int minute, Meridiem meridiem) {
        this.hour = hour;
        this.minute = minute;
        this.meridiem = meridiem;
    }

    /**
     * Today at this time.
     */
    public Calendar toCalendar() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * "HH:mm", e.g. "20:00".
     */
    @Override
    public String toString() {
        return String.format("%02d:%02d", hour, minute);
    }
}
