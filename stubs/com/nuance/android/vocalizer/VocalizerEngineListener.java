package com.nuance.android.vocalizer;

/**
 * Stand-in for the Nuance Vocalizer engine's listener (a device TTS engine): the engine's state,
 * its voice list and each spoken text's start and end.
 */
public interface VocalizerEngineListener {
	void onStateChanged(int state);

	void onVoiceListChanged();

	void onSpeakElementStarted(String requester);

	void onSpeakElementCompleted(String requester);
}
