/*
 * Closes the floating mic overlay when the screen turns off, so it is not left over the lock
 * screen. It registers and unregisters through the activity in step with its lifecycle.
 */
package mobi.dorvaza.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.dorvaza.util.Logger;

class ScreenOffReceiver extends BroadcastReceiver {

    final MicOverlayActivity activity;

    ScreenOffReceiver(MicOverlayActivity activity) {
        this.activity = activity;
    }

    public void register() {
        activity.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void unregister() {
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.log("MicOverlayActivity.ScreenOffReceiver.onReceive(): %s", action);
        // The filter only admits SCREEN_OFF, but the action is still checked before finishing.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            activity.finish();
        }
    }
}
