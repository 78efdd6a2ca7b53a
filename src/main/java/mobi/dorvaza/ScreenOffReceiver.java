/*
 * Clears three window flags on the conversation activity when the screen turns off. Once cleared,
 * the activity no longer shows over the lock screen, dismisses the keyguard or turns the screen
 * on. register and unregister must be paired, as the activity owns the registration.
 */
package mobi.dorvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import mobi.dorvaza.util.Logger;

class ScreenOffReceiver extends BroadcastReceiver {

	final ConversationActivity activity;

	ScreenOffReceiver(ConversationActivity activity) {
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
		String action = intent.getAction();
		Logger.log("ConversationActivity.ScreenOffReceiver.onReceive(): %s", action);
		// Re-checks the action, so other broadcasts reaching this receiver are only logged.
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

}
