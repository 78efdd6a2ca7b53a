/*
 * One-shot timer task that relays a media-button press as an ordered broadcast, with the given
 * receiver as the final receiver, and then cancels its own timer.
 */
package mobi.dorvaza.handsfree;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

class MicrophoneButtonTask extends TimerTask {

	final HandsFreeReceiver receiver;
	final Context context;
	final Intent intent;
	final Timer timer;

	MicrophoneButtonTask(HandsFreeReceiver receiver, Context context, Intent intent, Timer timer) {
		this.receiver = receiver;
		this.context = context;
		this.intent = intent;
		this.timer = timer;
	}

	@Override
	public void run() {
		// Arguments: no receiver permission, the final receiver, the default handler, initial
		// result code -1, and no initial data or extras.
		context.sendOrderedBroadcast(intent, null, receiver, null, -1, null, null);
		// The timer served this one press; cancelling it ends its thread.
		timer.cancel();
	}
}
