/*
 * Reads the alarm's row from AlarmStore and updates it according to the kind of data reported. The
 * cursor is always closed in finally, and RETRACT is broadcast only after a write.
 */
package mobi.dorvaza.builtin.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

/**
 * Takes what the alarm's pickers report (ACTION_DATA_CHANGED, with the extras AlarmAgent opened
 * them with): a ringtone uri, or a time whose day (date picker) or time of day (time picker) the
 * alarm moves to. It writes it into the alarm's row and arms the alarms again.
 */
public class AlarmDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0, which no AUTOINCREMENT row has, so the cursor comes back empty.
        final Long id = intent.getLongExtra(AlarmAgent.EXTRA_ID, 0);
        final Object data = intent.getExtras().get(AlarmScheduler.dataExtraKey);
        final AlarmStore store = AlarmStore.getInstance(context);
        final Cursor alarm = store.getAlarm(id);
        try {
            if (!alarm.moveToFirst()) {
                // Returning here still closes the cursor but skips the RETRACT broadcast, since
                // nothing changed.
                return;
            }
            if (data instanceof String) {
                store.setRingtone(id, (String) data);
            } else {
                final Calendar picked = Calendar.getInstance();
                picked.setTimeInMillis((Long) data);
                final Calendar time = Calendar.getInstance();
                time.setTimeInMillis(alarm.getLong(alarm.getColumnIndex("time")));
                // Example: an alarm at 07:30 given a date keeps 07:30 on the picked day. Given a
                // time of 08:15, it keeps its day and becomes 08:15. Seconds stay as stored.
                if (intent.getIntExtra(AlarmAgent.EXTRA_FIELD, 0) == Calendar.DATE) {
                    time.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                } else {
                    time.set(Calendar.HOUR_OF_DAY, picked.get(Calendar.HOUR_OF_DAY));
                    time.set(Calendar.MINUTE, picked.get(Calendar.MINUTE));
                }
                // A repeating alarm's next ringing is recomputed from the moved time, while a
                // one-shot alarm rings at that time.
                final int[] days = AlarmStore.getRepeatDays(alarm);
                store.setTime(id, time.getTimeInMillis(), days.length == 0 ? time.getTimeInMillis()
                        : AlarmScheduler.calculateNextTime(time.getTimeInMillis(), days).getTimeInMillis());
            }
        } finally {
            alarm.close();
        }
        context.sendBroadcast(new Intent("mobi.dorvaza.builtin.alarm.intent.action.RETRACT").setClass(context, WakeUpReceiver.class));
    }
}
