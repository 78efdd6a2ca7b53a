/*
 * Ends the ringing of an alarm whose timeout has passed.
 */
package mobi.dorvaza.builtin.alarm.activities;

import java.util.TimerTask;

/**
 * Stops an alarm that has rung unanswered for its timeout; the screen and the notification stay.
 */
class AlarmTimeoutTask extends TimerTask {
    private final AlarmActivity activity;

    AlarmTimeoutTask(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on the Timer's own thread, not the UI thread, so stopRingtone is entered from
        // there.
        activity.stopRingtone();
    }
}
