/*
 * Passes SpeechRecognizer events on to its RecognitionBinder. Speech start, end and readiness go
 * to the notify methods. Results and errors clear listening and deliver one string or null. RMS
 * readings become a clamped volume level, and the buffer, event and partial-result callbacks do
 * nothing.
 */
package mobi.dorvaza.recognition;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import mobi.dorvaza.util.Logger;

class RecognitionCallbackAdapter implements RecognitionListener {
    final RecognitionBinder binder;

    RecognitionCallbackAdapter(RecognitionBinder binder) {
        this.binder = binder;
    }

    public void onBeginningOfSpeech() {
        Logger.log("RecognitionService.RecognitionBinder.onBeginningOfSpeech()");
        binder.notifyBeginningOfSpeech();
        // Set after notifying, so a later stop() in this session skips its own null result.
        binder.speechDetected = true;
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
        Logger.log("RecognitionService.RecognitionBinder.onEndOfSpeech()");
        binder.notifyEndOfSpeech();
    }

    public void onError(int errorType) {
        Logger.log("RecognitionService.RecognitionBinder.onError(%s)", RecognitionService
            .getErrorName(errorType));

        // Every error ends the session and reaches the listener as a null result.
        binder.listening = false;

        binder.notifyResult(null);
    }

    public void onEvent(int eventType, Bundle params) {
    }

    public void onPartialResults(Bundle partial) {
    }

    public void onReadyForSpeech(Bundle params) {
        Logger.log("RecognitionService.RecognitionBinder.onReadyForSpeech()");
        binder.notifyReadyForSpeech();
    }

    public void onResults(Bundle b) {
        Logger.log("RecognitionService.RecognitionBinder.onResults()");
        binder.listening = false;

        ArrayList<String> strings = b
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String text = null;
        // Only the first candidate is passed on; a missing or empty list becomes null and counts
        // as an empty result.
        if ((strings != null) && !strings.isEmpty()) {
            text = strings.get(0);
        } else {
            Logger.log("RecognitionService.RecognitionBinder: no strings");
        }

        binder.notifyResult(text);
    }

    public void onRmsChanged(float rms) {
        if(binder.listener != null) {
            // The reading is scaled by the service's version-dependent factor, truncated, then
            // clamped to 0..10000. Example with factor 1000: rms 2.5 gives 2500, rms 12 gives
            // 10000 and rms −2 gives 0.
            float scaled = rms * RecognitionService.rmsScale;
            int level = (int)scaled;
            if (level < 0) {
                level = 0;
            } else if (level > 10000) {
                level = 10000;
            }
            binder.listener.onVolume(level);
        }
    }
}
