package com.nuance.android.vocalizer;

/**
 * Stand-in for a Nuance Vocalizer voice (a device TTS engine): only a name.
 */
public class VocalizerVoice {
	final String name;

	VocalizerVoice(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
