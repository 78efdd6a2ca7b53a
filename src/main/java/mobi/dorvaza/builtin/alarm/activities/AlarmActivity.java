/*
 * Full-screen ringing screen for one stored alarm: it turns the screen on, shows over the lock
 * screen, plays the alarm's sound on the alarm stream and posts an ongoing notification that
 * reopens it. The alarm id comes from the launching intent and selects the AlarmStore row that
 * supplies the sound and the displayed time. Dismiss and Back both stop the sound, cancel the
 * notification, then delete a one-time alarm or move a repeating one to its next time. Snooze
 * pushes the time fifteen minutes ahead. Both paths then broadcast RETRACT to WakeUpReceiver.
 * onDestroy cancels the timer, releases the player and unregisters the receiver that onStart
 * registers.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;

import mobi.dorvaza.builtin.alarm.AlarmScheduler;
import mobi.dorvaza.builtin.alarm.AlarmStore;
import mobi.dorvaza.builtin.alarm.WakeUpReceiver;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.FormatUtils;

public class AlarmActivity extends Activity {

    /**
     * One id is used for notify and for every cancel, so the same notification is replaced or
     * removed.
     */
    private static final int NOTIFICATION_ALARM = 1024;

    /**
     * Stays null when no alarm row is found, which is why each use checks it first.
     */
    MediaPlayer player;
    private NotificationManager notificationManager;
    /**
     * Read once in onCreate and reused by the dismiss, snooze and back paths to look up the same
     * row again.
     */
    private Long alarmId;
    private String timeText;
    /**
     * Created only when the sound actually starts; otherwise it is null and onDestroy skips it.
     */
    private Timer alarmTimer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final Window window = getWindow();
        // The mask equals the flags, so all four are switched on and no other window flag changes.
        window.setFlags(
                LayoutParams.FLAG_TURN_SCREEN_ON|LayoutParams.FLAG_DISMISS_KEYGUARD|LayoutParams.FLAG_FULLSCREEN|LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                LayoutParams.FLAG_TURN_SCREEN_ON|LayoutParams.FLAG_DISMISS_KEYGUARD|LayoutParams.FLAG_FULLSCREEN|LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.ac_alarm);
        final TextView textView = (TextView) findViewById(R.id.time);
        // Falls back to 0 when the extra is absent.
        alarmId = getIntent().getLongExtra("mobi.dorvaza.builtin.alarm.intent.action.PLAY_SIGNAL_ID", 0);

        Uri ringtoneUri = null;
        final AlarmStore alarmStore = AlarmStore.getInstance(this);
        final Cursor alarm = alarmStore.getAlarm(alarmId);
        // With no matching row, only the layout is shown: there is no text, sound or notification.
        if (alarm.moveToFirst()) {
            final String ringtoneStr = alarm.getString(alarm.getColumnIndex("data"));
            // A null or empty "data" value leaves the URI null, so the default alarm tone is used
            // below.
            if (ringtoneStr != null && !ringtoneStr.equals("")) {
                ringtoneUri = Uri.parse(ringtoneStr);
            }
            final Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getLong(alarm.getColumnIndex("real_time")));
            timeText = FormatUtils.timeFormat.format(time.getTime());
            textView.setText(timeText);

            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            player = new MediaPlayer();
            try {
                player.setDataSource(this, ringtoneUri);
                final AudioManager audioManager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // only ring when the alarm stream is audible
                if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    // The stream type is set before prepare, as MediaPlayer requires, so the alarm
                    // volume applies rather than the media volume.
                    player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    player.setLooping(true);
                    player.prepare();
                    player.start();

                    // run the timeout task after two minutes of ringing
                    alarmTimer = new Timer();
                    // 120000 ms is two minutes.
                    alarmTimer.schedule(new AlarmTimeoutTask(this), 120000L);
                }
            } catch (Exception e) {
                // A failure to load or play the sound is only logged; the notification is still
                // posted below.
                e.printStackTrace();
            }

            final Intent notifyIntent = new Intent(this, AlarmActivity.class);
            notifyIntent.putExtra("mobi.dorvaza.builtin.alarm.intent.action.PLAY_SIGNAL_ID", alarmId);
            // SINGLE_TOP makes a tap on the notification reuse this activity when it is already on
            // top, instead of stacking a second one.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_alarm)
                    .setOngoing(true)
                    .setContentTitle(getText(R.string.alarm_caption))
                    .setContentText(timeText)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(getString(R.string.app_name));
            final Notification notification = builder.build();
            notificationManager.notify(NOTIFICATION_ALARM, notification);
        }
        alarm.close();
    }

    /**
     * The View parameter fits an onClick handler. The steps run in order: silence, remove the
     * notification, update the store, close.
     */
    public void dismiss(final View view) {
        stopRingtone();
        notificationManager.cancel(NOTIFICATION_ALARM);
        rescheduleAndRetract();
        finish();
    }

    /**
     * A row with single_time == 1 is deleted. Any other row gets a new time computed from its
     * stored "time" and its repeat days. The RETRACT broadcast is sent even when no row was found.
     */
    final void rescheduleAndRetract() {
        final AlarmStore alarmStore = AlarmStore.getInstance(AlarmActivity.this);
        final Cursor alarm = alarmStore.getAlarm(alarmId);
        if (alarm.moveToFirst()) {
            if (alarm.getInt(alarm.getColumnIndex("single_time")) == 1) {
                alarmStore.deleteAlarm(alarmId);
            } else {
                final int[] daysOfWeek = AlarmStore.getRepeatDays(alarm);
                final Calendar nextTime = AlarmScheduler.calculateNextTime(alarm.getLong(alarm.getColumnIndex("time")), daysOfWeek);
                alarmStore.updateAlarmTime(alarmId, nextTime.getTimeInMillis());
            }
        }
        alarm.close();

        final Intent intent = new Intent(AlarmActivity.this, WakeUpReceiver.class);
        intent.setAction("mobi.dorvaza.builtin.alarm.intent.action.RETRACT");
        sendBroadcast(intent);
    }

    /**
     * 900000 ms is fifteen minutes from now, and only an existing row is updated. Unlike dismiss,
     * the repeat settings are not consulted.
     */
    public void snooze(final View view) {
        final AlarmStore store = AlarmStore.getInstance(this);
        final Cursor cursor = store.getAlarm(alarmId);
        if (cursor.moveToFirst()) {
            store.updateAlarmTime(alarmId, System.currentTimeMillis() + 900000L);
        }
        cursor.close();
        final Intent intent = new Intent(AlarmActivity.this, WakeUpReceiver.class);
        intent.setAction("mobi.dorvaza.builtin.alarm.intent.action.RETRACT");
        sendBroadcast(intent);
        stopRingtone();
        notificationManager.cancel(NOTIFICATION_ALARM);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default Back handling finishes the activity; the cleanup then matches dismiss.
        super.onBackPressed();
        stopRingtone();
        notificationManager.cancel(NOTIFICATION_ALARM);
        rescheduleAndRetract();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the reminder module's dismiss action while the activity is started.
        registerReceiver(dismissReceiver, new IntentFilter("mobi.dorvaza.builtin.reminders.ACTION_DISMISS_REMINDER"));
    }

    /**
     * Built as a field initializer, so it exists before onStart registers it.
     */
    private BroadcastReceiver dismissReceiver = new DismissReceiver(this);

    @Override
    public void onDestroy() {
        if (alarmTimer != null) {
            // Cancelling stops the two-minute timeout from running after the screen is gone.
            alarmTimer.cancel();
        }
        stopRingtone();
        if (player != null) {
            player.release();
        }
        unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    /**
     * Stops playback only; the player is released in onDestroy.
     */
    final void stopRingtone() {
        if (player != null) {
            player.stop();
        }
    }
}
