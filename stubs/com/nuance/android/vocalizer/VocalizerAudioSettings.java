package com.nuance.android.vocalizer;

/**
 * Stand-in for the Nuance Vocalizer audio settings (a device TTS engine); the app reads none of it.
 */
public class VocalizerAudioSettings {
}
