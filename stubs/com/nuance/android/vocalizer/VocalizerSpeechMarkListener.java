package com.nuance.android.vocalizer;

/**
 * Stand-in for the Nuance Vocalizer speech mark listener (a device TTS engine). The stand-in sends
 * no marks.
 */
public interface VocalizerSpeechMarkListener {
	void onSpeechMarkReceived(VocalizerSpeechMark speechMark);
}
