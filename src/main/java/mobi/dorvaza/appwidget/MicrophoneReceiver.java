/*
 * Lets another component trigger the floating mic by broadcast: while the overlay is alive,
 * receiving the microphone action clicks its mic button, which starts listening. Registration is
 * tied to the activity's onCreate and onDestroy.
 */
package mobi.dorvaza.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.dorvaza.util.Logger;

/**
 * Clicks the floating mic when the microphone button broadcast is received.
 */
class MicrophoneReceiver extends BroadcastReceiver {

    /**
     * Registration goes through this activity, so unregister must be called before the activity is
     * destroyed.
     */
    final MicOverlayActivity activity;

    MicrophoneReceiver(MicOverlayActivity activity) {
        this.activity = activity;
    }

    public void register() {
        Logger.log("MicOverlayActivity.MicrophoneReceiver.register()");
        IntentFilter filter = new IntentFilter("mobi.dorvaza.intent.action.MICROPHONE_BUTTON");
        activity.registerReceiver(this, filter);
    }

    public void unregister() {
        Logger.log("MicOverlayActivity.MicrophoneReceiver.unregister()");
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("MicOverlayActivity.MicrophoneReceiver.onReceive()");
        // Result code 1 only reaches the sender when the broadcast is ordered, telling it the
        // overlay handled the press.
        setResultCode(1);
        // Going through performClick reuses onClick, so the same connected and not-finishing
        // checks and the single-use disable apply.
        activity.micButton.performClick(); // emulate a click
    }
}
