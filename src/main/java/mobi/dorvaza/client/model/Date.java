/*
 * Models a day or a span of days as two calendars cut to midnight, and hands out fresh calendars
 * for the start of the first day or the end of the last. Every constructor ends in the
 * two-calendar one, which clones its inputs, so callers' calendars are never changed.
 */
package mobi.dorvaza.client.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A day, or a range of days such as "next week". Calendars handed out are copies: the first day
 * starts at 00:00, the last one ends at 23:59:59.999. A Date made from a null calendar is empty.
 */
public class Date {
    public final int year;
    private final Calendar first;
    private final Calendar last;

    /**
     * Today.
     */
    public Date() {
        this(Calendar.getInstance());
    }

    public Date(long time) {
        this(calendarAt(time));
    }

    public Date(Calendar calendar) {
        this(calendar, null);
    }

    /**
     * The days from first to last; a null last makes a single day.
     */
    public Date(Calendar first, Calendar last) {
        this.first = first != null ? startOfDay(first) : null;
        this.last = last != null ? startOfDay(last) : null;
        // Read from the caller's calendar before truncation, which does not change the year; 0
        // marks an empty date.
        year = first != null ? first.get(Calendar.YEAR) : 0;
    }

    public boolean isEmpty() {
        return first == null;
    }

    public boolean isRange() {
        return last != null;
    }

    /**
     * The start of the (first) day.
     */
    public Calendar getCalendar() {
        return toCalendar(true);
    }

    /**
     * The start of the first day, or else the end of the last day.
     */
    public Calendar toCalendar(boolean start) {
        // Cloning first keeps its time zone. The date must not be empty here.
        final Calendar calendar = (Calendar) first.clone();
        if (!start) {
            if (last != null) {
                calendar.setTimeInMillis(last.getTimeInMillis());
            }
            // One day forward, then one millisecond back, gives the day's last instant: 5 March
            // 00:00 becomes 6 March 00:00, then 5 March 23:59:59.999. For a range, this is applied
            // to the last day.
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar;
    }

    public Calendar[] getRange() {
        return new Calendar[] { toCalendar(true), toCalendar(false) };
    }

    /**
     * Formats the (first) day with a SimpleDateFormat pattern.
     */
    public String format(String pattern) {
        // SimpleDateFormat built this way uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(first.getTime());
    }

    private static Calendar calendarAt(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static Calendar startOfDay(Calendar calendar) {
        final Calendar day = (Calendar) calendar.clone();
        // HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
