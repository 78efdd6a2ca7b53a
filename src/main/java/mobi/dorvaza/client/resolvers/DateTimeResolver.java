/*
 * Combines a resolved Date and Time into a DateTime, taking the afternoon from a hint and the day
 * from the clock.
 */
package mobi.dorvaza.client.resolvers;

import java.util.Calendar;

import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.DateTime;
import mobi.dorvaza.client.model.Meridiem;
import mobi.dorvaza.client.model.Time;

public class DateTimeResolver {
    private DateTimeResolver() {
    }

    /**
     * Joins a spoken date and time. An hour said without am or pm is read in the hinted half of the
     * day ("8" with PM is 20:00). Without a date the day is today, or tomorrow once that time has
     * passed.
     */
    public static DateTime resolve(Date date, Time time, Meridiem hint) {
        // Only an hour below 12 with no spoken meridiem moves: "8 am" keeps 8 and "14" keeps 14.
        if (time.meridiem == null && hint == Meridiem.PM && time.hour < 12) {
            time = new Time(time.hour + 12, time.minute, hint);
        }
        if (date == null) {
            final Calendar day = time.toCalendar();
            // toCalendar zeroes the seconds, so 20:00 said at 20:00:30 has already passed and
            // lands tomorrow.
            if (day.before(Calendar.getInstance())) {
                day.add(Calendar.DATE, 1);
            }
            date = new Date(day);
        }
        return new DateTime(date, time);
    }
}
