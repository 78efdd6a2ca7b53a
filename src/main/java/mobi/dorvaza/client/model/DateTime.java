/*
 * Joins a day with a clock time into one calendar instant, which is how an order's date and time
 * become milliseconds for a booking.
 */
package mobi.dorvaza.client.model;

import java.util.Calendar;

public class DateTime {
    public final Date date;
    public final Time time;

    public DateTime(Date date, Time time) {
        this.date = date;
        this.time = time;
    }

    /**
     * The day of the date at the time.
     */
    public Calendar toCalendar() {
        // A fresh copy at midnight of the first day, so seconds and milliseconds stay zero: 5
        // March with 19:30 gives 5 March 19:30:00.000.
        final Calendar calendar = date.getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, time.hour);
        calendar.set(Calendar.MINUTE, time.minute);
        return calendar;
    }
}
