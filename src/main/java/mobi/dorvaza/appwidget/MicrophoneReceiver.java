package mobi.dorvaza.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.dorvaza.util.Logger2;

/**
 * Clicks the floating mic when the microphone button broadcast is received.
 */
class MicrophoneReceiver extends BroadcastReceiver {

    final MicOverlayActivity activity;

    MicrophoneReceiver(MicOverlayActivity activity) {
        this.activity = activity;
    }

    public void register() {
        Logger2.log("MicOverlayActivity.MicrophoneReceiver.register()");
        IntentFilter filter = new IntentFilter("mobi.dorvaza.intent.action.MICROPHONE_BUTTON");
        activity.registerReceiver(this, filter);
    }

    public void unregister() {
        Logger2.log("MicOverlayActivity.MicrophoneReceiver.unregister()");
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("MicOverlayActivity.MicrophoneReceiver.onReceive()");
        setResultCode(1);
        activity.micButton.performClick(); // emulate a click
    }
}
