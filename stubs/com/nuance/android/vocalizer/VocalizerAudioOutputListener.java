package com.nuance.android.vocalizer;

/**
 * Stand-in for the Nuance Vocalizer audio output listener (a device TTS engine). The stand-in makes
 * no audio, so it sends no data.
 */
public interface VocalizerAudioOutputListener {
	void onAudioData(VocalizerAudioSettings settings, short[] data);
}
