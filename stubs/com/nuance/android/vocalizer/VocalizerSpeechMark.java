package com.nuance.android.vocalizer;

/**
 * Stand-in for the Nuance Vocalizer speech mark (a device TTS engine); the app reads none of it.
 */
public class VocalizerSpeechMark {
}
