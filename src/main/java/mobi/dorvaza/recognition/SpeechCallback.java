/*
 * Receives recognition session events; onResult gets null when no text was recognized.
 */
package mobi.dorvaza.recognition;

public interface SpeechCallback {

    void onSpeechStart();

    void onVolume(int level);

    void onResult(String result);

    void onSpeechEnd();

    void onReady();
}
