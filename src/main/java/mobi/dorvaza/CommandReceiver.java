/*
 * A broadcast receiver tied to one ConversationActivity turns the app's command broadcasts into
 * conversation steps. The filter it builds selects the two actions, and onReceive forwards the
 * parcelled input or request to that activity.
 */
package mobi.dorvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;

/**
 * Takes the app's own PROCESS_INPUT and PROCESS_REQUEST broadcasts (bubble buttons, list items,
 * the banner) to the conversation: an input is queued like typed input, a request is submitted.
 */
class CommandReceiver extends BroadcastReceiver {
	final ConversationActivity activity;

	CommandReceiver(ConversationActivity activity) {
		this.activity = activity;
	}

	/**
	 * Both broadcasts carry an app uri as their data.
	 */
	IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter("mobi.dorvaza.intent.action.PROCESS_INPUT");
		filter.addAction("mobi.dorvaza.intent.action.PROCESS_REQUEST");
		// With a data scheme set, only intents whose data is an app: uri match, so a broadcast
		// carrying just the action is not delivered here.
		filter.addDataScheme(AppUris.SCHEME);
		return filter;
	}

	@Override public void onReceive(Context context, Intent intent) {
		if ("mobi.dorvaza.intent.action.PROCESS_INPUT".equals(intent.getAction())) {
			PendingInput input = intent.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_INPUT");
			// Posted to the activity's queue as message 1 instead of being handled here, so it is
			// processed later on that queue's thread.
			activity.messageQueue.obtainMessage(1, input).sendToTarget();
		} else {
			// Any action reaching this branch can only be PROCESS_REQUEST, since the filter admits
			// just the two.
			PendingRequest request = intent.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST");
			activity.submitRequest(request);
		}
	}
}
