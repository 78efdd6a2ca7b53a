/*
 * One SQLite helper per process holds the alarms table. The agent adds rows, the data receiver
 * changes their time or ringtone, and callers query by id or by next ringing time. The query
 * methods return open cursors, which the caller must close.
 */
package mobi.dorvaza.builtin.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The alarms, one row each in the "alarms" table: "time" the time the alarm was set for,
 * "real_time" when it rings next (later than "time" once snoozed or repeated), "single_time" 1
 * for a one-shot alarm, "days" the days a repeating alarm rings on (Calendar.DAY_OF_WEEK numbers,
 * comma separated) and "data" its ringtone uri (empty: the default alarm sound). Times are epoch
 * milliseconds.
 */
public final class AlarmStore extends SQLiteOpenHelper {
    private static AlarmStore instance;

    private AlarmStore(Context context) {
        super(context, "alarms.db", null, 1);
    }

    /**
     * Synchronized so that two first callers cannot build two helpers. The application context
     * keeps an Activity or Service from being held for the life of the process.
     */
    public static synchronized AlarmStore getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column defaults (single_time 1, empty days and data) fill rows inserted without
        // those values. addAlarm sets single_time and days itself.
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, "
                + "real_time INTEGER NOT NULL, single_time INTEGER NOT NULL DEFAULT 1, days TEXT NOT NULL DEFAULT '', "
                + "data TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The alarm's row, or an empty cursor.
     */
    public Cursor getAlarm(Long id) {
        return getReadableDatabase().query("alarms", null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
    }

    /**
     * The alarm that rings next after the given time, or an empty cursor.
     */
    public Cursor getNextAlarm(long after) {
        // Sorted by real_time ascending with a limit of one, so this is the earliest. An alarm
        // exactly at after is left out by the strict comparison.
        return getReadableDatabase().query("alarms", null, "real_time > ?", new String[] { String.valueOf(after) }, null, null, "real_time", "1");
    }

    public void deleteAlarm(Long id) {
        getWritableDatabase().delete("alarms", "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Sets when the alarm rings next.
     */
    public void updateAlarmTime(Long id, long realTime) {
        final ContentValues values = new ContentValues();
        values.put("real_time", realTime);
        // Only real_time changes and the set time stays, which is how real_time comes to lie after
        // time.
        getWritableDatabase().update("alarms", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * A new alarm, one-shot when it has no repeat days; its row id.
     */
    public long addAlarm(long time, long realTime, int[] days) {
        final StringBuilder joined = new StringBuilder();
        for (int day : days) {
            // Days are joined with commas and no spaces, so {2, 6} becomes "2,6", the form
            // getRepeatDays splits.
            joined.append(joined.length() == 0 ? "" : ",").append(day);
        }
        final ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("real_time", realTime);
        values.put("single_time", days.length == 0 ? 1 : 0);
        values.put("days", joined.toString());
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return getWritableDatabase().insert("alarms", null, values);
    }

    /**
     * Sets the time the alarm is set for and when it rings next.
     */
    public void setTime(Long id, long time, long realTime) {
        final ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("real_time", realTime);
        // Both values go in one update, so time and real_time change together.
        getWritableDatabase().update("alarms", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void setRingtone(Long id, String uri) {
        final ContentValues values = new ContentValues();
        values.put("data", uri);
        getWritableDatabase().update("alarms", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The days the row's alarm repeats on; none for a one-shot alarm.
     */
    public static int[] getRepeatDays(Cursor alarm) {
        final String days = alarm.getString(alarm.getColumnIndex("days"));
        // The column is NOT NULL with an empty default, so a one-shot row gives an empty string
        // here. The cursor must already be on a row.
        if (days.length() == 0) {
            return new int[0];
        }
        final String[] parts = days.split(",");
        final int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // trim tolerates spaces after commas in stored text. A part that is not a number makes
            // parseInt throw NumberFormatException.
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }
}
