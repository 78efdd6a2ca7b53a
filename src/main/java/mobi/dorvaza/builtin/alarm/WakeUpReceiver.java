/*
 * Rings the alarm whose row id a PLAY_SIGNAL broadcast carries, and on every other broadcast
 * points the system alarm at the next alarm. Both paths send PLAY_SIGNAL, with the row id in
 * EXTRA_PLAY_SIGNAL_ID. When the system alarm fires, that broadcast returns here, and
 * AlarmActivity opens with the id. Arming always builds the same PendingIntent: same receiver,
 * same action, request code 0. Each arming therefore replaces the previous system alarm, and
 * cancelling clears whichever one is set.
 */
package mobi.dorvaza.builtin.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import mobi.dorvaza.builtin.alarm.activities.AlarmActivity;

/**
 * Rings and arms the alarms. RETRACT (sent when an alarm is dismissed or snoozed) arms the
 * system alarm for the alarm that rings next; when that goes off (PLAY_SIGNAL, with the row id)
 * AlarmActivity rings it.
 */
public class WakeUpReceiver extends BroadcastReceiver {
    private static final String ACTION_PLAY_SIGNAL = "mobi.dorvaza.builtin.alarm.intent.action.PLAY_SIGNAL";
    /**
     * The key is shared by both intents: the broadcast this class schedules and the activity
     * intent it starts.
     */
    private static final String EXTRA_PLAY_SIGNAL_ID = "mobi.dorvaza.builtin.alarm.intent.action.PLAY_SIGNAL_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PLAY_SIGNAL.equals(intent.getAction())) {
            // A broadcast without the extra gives id 0. NEW_TASK is needed because a receiver's
            // context has no task to start an activity in.
            context.startActivity(new Intent(context, AlarmActivity.class)
                    .putExtra(EXTRA_PLAY_SIGNAL_ID, intent.getLongExtra(EXTRA_PLAY_SIGNAL_ID, 0))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            arm(context);
        }
    }

    private static void arm(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras take no part in PendingIntent matching, so the alarm set and the alarm cancelled
        // below are the same one, whichever id they carry.
        final Intent play = new Intent(context, WakeUpReceiver.class).setAction(ACTION_PLAY_SIGNAL);
        // Asks for the first alarm after the current wall-clock time; the cursor is closed in the
        // finally below on both paths.
        final Cursor next = AlarmStore.getInstance(context).getNextAlarm(System.currentTimeMillis());
        try {
            if (next.moveToFirst()) {
                play.putExtra(EXTRA_PLAY_SIGNAL_ID, next.getLong(next.getColumnIndex("_id")));
                // RTC_WAKEUP wakes the device at real_time, in epoch ms. FLAG_UPDATE_CURRENT
                // writes this id into the PendingIntent, and set() replaces any alarm already set
                // for it.
                alarmManager.set(AlarmManager.RTC_WAKEUP, next.getLong(next.getColumnIndex("real_time")),
                        PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                // With no alarm ahead, any system alarm still pending for an earlier one is
                // removed.
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } finally {
            next.close();
        }
    }
}
