package mobi.dorvaza.recognition;

/**
 * Client callbacks: onResult receives null on error or when no speech was heard, and onVolume
 * receives 0..10000.
 */
public abstract interface SpeechCallback {

    abstract void onSpeechStart();

    abstract void onVolume(int level);

    abstract void onResult(String result);

    abstract void onSpeechEnd();

    abstract void onReady();
}
