/*
 * While registered, answers the microphone-button broadcast by marking it handled through the
 * result code and clicking the activity's microphone button.
 */
package mobi.dorvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.dorvaza.util.Logger;

class MicrophoneReceiver extends BroadcastReceiver {
	final ConversationActivity activity;

	MicrophoneReceiver(ConversationActivity activity) {
		this.activity = activity;
	}

	public void register() {
		Logger.log("ConversationActivity.MicrophoneReceiver.register()");
		IntentFilter filter = new IntentFilter("mobi.dorvaza.intent.action.MICROPHONE_BUTTON");
		activity.registerReceiver(this, filter);
	}

	public void unregister() {
		Logger.log("ConversationActivity.MicrophoneReceiver.unregister()");
		activity.unregisterReceiver(this);
	}

	@Override public void onReceive(Context context, Intent intent) {
		Logger.log("ConversationActivity.MicrophoneReceiver.onReceive()");
		// Tell the sender that the button press was handled here
		setResultCode(1);
		activity.microphoneButton.performClick();
	}
}
