package com.nuance.android.vocalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Nuance Vocalizer engine (a device TTS engine). It makes no sound: initialize
 * reports the engine ready (state 2) a moment later, as a device engine does once its voices are
 * found, and speak takes the text, logs it and reports the utterance started and completed with
 * its requester. All listener calls come on the main thread.
 */
public class VocalizerEngine {
	/** How long the stand-in takes to load, in milliseconds. */
	static final long LOAD_DELAY = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private VocalizerEngineListener listener;
	private boolean initialized;
	private VocalizerVoice currentVoice;
	private final VocalizerVoice[] voices = { new VocalizerVoice("default") };

	public VocalizerEngine(Context context) {
	}

	public void setListener(VocalizerEngineListener listener) {
		this.listener = listener;
	}

	public void setSpeechMarkListener(VocalizerSpeechMarkListener listener) {
	}

	public void setAudioOutputListener(VocalizerAudioOutputListener listener, boolean enabled) {
	}

	public void initialize() {
		initialized = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (initialized && listener != null) {
					listener.onStateChanged(2);
				}
			}
		}, LOAD_DELAY);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public VocalizerVoice[] getVoiceList() {
		return initialized ? voices : null;
	}

	public boolean loadVoice(VocalizerVoice voice) {
		// Every voice is taken and true returned with nothing loaded, where the device engine
		// loads the voice's data and can fail.
		currentVoice = voice;
		return true;
	}

	public VocalizerVoice getCurrentVoice() {
		return currentVoice;
	}

	/**
	 * Volume, rate, pitch and audio stream are dropped here, while the device engine applies them
	 * to the speech it makes.
	 */
	public void setSpeechVolume(int volume) {
	}

	public void setSpeechRate(int rate) {
	}

	public void setSpeechPitch(int pitch) {
	}

	public void setAudioStream(int stream) {
	}

	public void speak(final String text, boolean flush, final String requester) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("VocalizerEngine", "speak: " + text);
				if (listener != null) {
					listener.onSpeakElementStarted(requester);
					listener.onSpeakElementCompleted(requester);
				}
			}
		});
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}

	public void release() {
		stop();
		initialized = false;
		currentVoice = null;
	}
}
