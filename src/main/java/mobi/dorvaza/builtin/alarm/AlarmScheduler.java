/*
 * Computes an alarm's next ringing moment from its time of day and repeat days, and holds the
 * extra key the alarm pickers report under.
 */
package mobi.dorvaza.builtin.alarm;

import java.util.Calendar;

/**
 * When alarms ring.
 */
public final class AlarmScheduler {
    /**
     * The extra under which the alarm screens report what was picked (a ringtone uri, a date or a
     * time) with ACTION_DATA_CHANGED.
     */
    public static String dataExtraKey = "mobi.dorvaza.builtin.alarm.extra.DATA";

    private AlarmScheduler() {
    }

    /**
     * The first moment after now at the hour and minute of time on one of the days of the week
     * (Calendar.DAY_OF_WEEK numbers); on any day when none are given.
     */
    public static Calendar calculateNextTime(long time, int[] daysOfWeek) {
        final Calendar set = Calendar.getInstance();
        set.setTimeInMillis(time);
        // Starts from today, not from the day in time. Only its hour and minute carry over, and
        // seconds are cleared.
        final Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, set.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, set.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        final long now = System.currentTimeMillis();
        // Eight tries cover today and the seven days after, so any listed weekday is reached.
        // Example: 07:30 with days {2}, asked at 08:00 on a Tuesday, skips six days to the next
        // Monday at 07:30.
        for (int i = 0; i < 8; i++) {
            if (next.getTimeInMillis() > now && (daysOfWeek.length == 0 || contains(daysOfWeek, next.get(Calendar.DAY_OF_WEEK)))) {
                break;
            }
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    private static boolean contains(int[] days, int day) {
        for (int each : days) {
            if (each == day) {
                return true;
            }
        }
        return false;
    }
}
