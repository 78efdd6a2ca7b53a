/*
 * Bridges a broadcast to an activity launch and carries the result back to the sender. onReceive
 * stores the broadcast's ResultReceiver, then starts the attached Intent or IntentSender for a
 * result under ConversationActivity.REQUCODE_INTENT and aborts the broadcast. The activity later
 * hands the outcome to sendResult, which forwards it to the stored ResultReceiver. register and
 * unregister must be paired over the activity's lifetime.
 */
package mobi.dorvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import mobi.dorvaza.util.Logger;

public class ActivityResultReceiver extends BroadcastReceiver {

	/**
	 * Owner activity that launches targets, receives their results and holds this receiver's
	 * registration.
	 */
	final ConversationActivity activity;
	/**
	 * Overwritten by each broadcast, so sendResult answers the sender of the most recent
	 * broadcast.
	 */
	private ResultReceiver resultReceiver;

	public ActivityResultReceiver(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		resultReceiver = intent.getParcelableExtra("mobi.dorvaza.client.AssistantAgent.intent.extra.RESULT_RECEIVER");
		Parcelable parcelableExtra = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (parcelableExtra instanceof Intent) {
			// Works on a copy so flag changes never touch the parceled extra.
			Intent target = new Intent((Intent) parcelableExtra);
			// Strips the read and write URI grant flags, so the started activity gets no URI
			// permissions passed through this launch.
			target.setFlags(target.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			if (isPubliclyStartable(target)) {
				activity.startActivityForResult(target, ConversationActivity.REQUCODE_INTENT);
			} else {
				Logger.log("Refusing to start non-exported activity: %s", target.getComponent());
			}
		} else if (parcelableExtra instanceof IntentSender) {
			try {
				// Empty fill-in intent and zero masks and flags start the sender exactly as it was
				// built.
				activity.startIntentSenderForResult((IntentSender) parcelableExtra, ConversationActivity.REQUCODE_INTENT, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Logger.log("Unable to startIntentSenderForResult", e);
			}
		}
		// Ends delivery of the ordered broadcast so lower-priority receivers never see it, whether
		// or not a launch happened.
		abortBroadcast();
	}

	/**
	 * Returns false only for an activity in this app's own package that is not exported; other
	 * packages always pass.
	 */
	private boolean isPubliclyStartable(Intent target) {
		ActivityInfo info = target.resolveActivityInfo(activity.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null) {
			// An intent that resolves to no activity is let through.
			return true;
		}
		return info.exported || !activity.getPackageName().equals(info.packageName);
	}

	public void sendResult(int resultCode, Intent data) {
		// The result intent travels under EXTRA_INTENT in a one-entry bundle, mirroring how the
		// request carried it.
		Bundle resultData = new Bundle(1);
		resultData.putParcelable(Intent.EXTRA_INTENT, data);
		resultReceiver.send(resultCode, resultData);
	}

	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.dorvaza.client.AssistantAgent.intent.action.START_ACTIVITY_FOR_RESULT");
		// Highest filter priority puts this receiver ahead of other receivers of the ordered
		// broadcast it aborts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		activity.registerReceiver(this, filter);
	}

	public void unregister() {
		activity.unregisterReceiver(this);
	}
}
