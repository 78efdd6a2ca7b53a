/*
 * Handles headset media-button presses for hands-free mode, and only while the license for the
 * VOICE package is purchased. A key-down of the hook, play/pause, play or pause key is swallowed
 * and, after 200 ms, relayed as an ordered MICROPHONE_BUTTON broadcast. This receiver gets that
 * broadcast last and opens ConversationActivity with a WAKEUP intent, unless an earlier receiver
 * set result code 1. Every broadcast it handles also re-registers the receiver for media buttons.
 */
package mobi.dorvaza.handsfree;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Timer;

import mobi.dorvaza.ConversationActivity;
import mobi.dorvaza.monetization.License;
import mobi.dorvaza.monetization.LicenseManager;
import mobi.dorvaza.monetization.LicenseStatus;
import mobi.dorvaza.util.Logger;

public class HandsFreeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		Logger.log("MediaButtonEventReceiver.onReceive(): %s", action);

		final License license = LicenseManager.getInstance(context).getLicenseForPackage("mobi.dorvaza.tts.VOICE");

		boolean voiceInstalled = LicenseStatus.isPurchased(license);

		if (voiceInstalled) {
			SharedPreferences prefs = context.getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);

			// The purchase is checked again here, so handsFree needs both the stored preference,
			// which defaults to false, and the purchased license.
			boolean handsFree = prefs.getBoolean("mobi.dorvaza.preferences.HANDSFREE", false) && LicenseStatus.isPurchased(license);

			// Runs for every broadcast that passes the license check, including the relayed
			// MICROPHONE_BUTTON one. It keeps this component as the AudioManager media-button
			// target.
			registerMediaButton(context);

			if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				if (handsFree) {
					// Stops the ordered media-button broadcast from reaching later receivers once
					// hands-free takes the press.
					abortBroadcast();

					KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					// Only ACTION_DOWN is acted on, so pressing and releasing the key schedules
					// one relay, not two.
					switch (event.getAction()) {
						case KeyEvent.ACTION_DOWN: {
							switch (event.getKeyCode()) {
								case KeyEvent.KEYCODE_HEADSETHOOK:
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
								case KeyEvent.KEYCODE_MEDIA_PLAY:
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									Intent intentMicrophoneButton = new Intent("mobi.dorvaza.intent.action.MICROPHONE_BUTTON");
									Timer timer = new Timer();
									// After 200 ms the task sends an ordered MICROPHONE_BUTTON
									// broadcast with this receiver as the final receiver, whose
									// result code is checked in the branch below, then ends the timer.
									timer.schedule(new MicrophoneButtonTask(this, context, intentMicrophoneButton, timer), 200L);
							}
						}
					}
				}
			} else if ("mobi.dorvaza.intent.action.MICROPHONE_BUTTON".equals(action)) {
				// The relayed broadcast starts with result code -1, as set in
				// MicrophoneButtonTask. Code 1 means an earlier receiver of the ordered broadcast
				// took the press, so nothing starts. Any other code, including the untouched -1,
				// opens the conversation screen.
				switch (getResultCode()) {
					case 1:
						break;
					default:
						Intent intentWakeup = new Intent("mobi.dorvaza.intent.action.WAKEUP");
						intentWakeup.setClass(context, ConversationActivity.class);
						// NEW_TASK is required because a receiver's context is not an activity.
						intentWakeup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentWakeup);
				}
			}
		}
	}

	/**
	 * Also called from OnBootMediaStarter, so the registration can be set up outside a
	 * media-button press.
	 */
	public static void registerMediaButton(Context context) {
		Logger.log("HandsFreeReceiver.registerMediaButtonEventReceiver()");
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.registerMediaButtonEventReceiver(new ComponentName(context, HandsFreeReceiver.class));
	}
}
