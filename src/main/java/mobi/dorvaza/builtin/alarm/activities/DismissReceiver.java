/*
 * Lets a broadcast dismiss the ringing alarm of the activity it was built with.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dismisses the ringing alarm when asked from outside its screen.
 */
class DismissReceiver extends BroadcastReceiver {
    private final AlarmActivity activity;

    DismissReceiver(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // It ignores the intent's action and extras, so any broadcast it gets ends the alarm.
        activity.dismiss(null);
    }
}
