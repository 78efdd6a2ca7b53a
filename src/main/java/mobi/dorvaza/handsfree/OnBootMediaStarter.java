/*
 * Registers HandsFreeReceiver as the media-button receiver for any broadcast it receives, whatever
 * the action.
 */
package mobi.dorvaza.handsfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootMediaStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HandsFreeReceiver.registerMediaButton(context);
	}
}
