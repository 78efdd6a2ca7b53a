/*
 * Binds to SpeechService and follows its utterances for the conversation activity. While connected
 * it listens for utterance completion and routes volume keys to the music stream; detach reverses
 * both. When an utterance finishes it drops the keep-screen-on flag, clears speaking and restores
 * the mic icon. It then opens the mic overlay only if the utterance id equals questionUri's
 * string, otherwise it tells bluetoothManager that speech completed.
 */
package mobi.dorvaza;

import android.content.Context;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.tts.SpeechBinder;
import mobi.dorvaza.tts.SpeechService;
import mobi.dorvaza.util.Logger;

public class SpeechConnection extends ServiceBinding<SpeechBinder> implements TextToSpeech.OnUtteranceCompletedListener {

	final ConversationActivity activity;

	@Override
	protected void onConnected(IBinder binder) {
		attach((SpeechBinder) binder);
	}

	@Override
	protected void onDisconnected(IBinder binder) {
		detach((SpeechBinder) binder);
	}

	public SpeechConnection(ConversationActivity activity) {
		super(activity, SpeechService.class, Context.BIND_AUTO_CREATE);
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	protected void attach(SpeechBinder binder) {
		binder.setUtteranceListener(this);
		// Volume keys adjust playback volume while connected.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	protected void detach(SpeechBinder binder) {
		activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		binder.setUtteranceListener(null);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		Logger.log("ConversationActivity.SpeechConnection.onUtteranceCompleted(): %s", utteranceId);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity.speaking = false;
		activity.microphoneButton.setImageResource(R.drawable.mic);

		// Checked before the comparison so toString is never called on null.
		if (activity.questionUri == null) {
			activity.bluetoothManager.onSpeechCompleted();
		} else if (!utteranceId.equals(activity.questionUri.toString())) {
			activity.bluetoothManager.onSpeechCompleted();
		} else {
			activity.openMicOverlay();
		}
	}

}
