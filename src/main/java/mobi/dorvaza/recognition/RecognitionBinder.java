/*
 * Wraps one platform SpeechRecognizer for the bound RecognitionService, which creates it on the
 * first bind and destroys it on the last unbind. In between, start, stop and cancel drive a
 * listening session. RecognitionCallbackAdapter receives the recognizer's events, updates
 * listening and speechDetected, and calls the notify methods, which pass them to the
 * SpeechCallback when one is set. Null results count into the service's emptyResultCount and
 * release the Bluetooth headset. When a headset is connected, listening begins only after its
 * activation callback.
 */
package mobi.dorvaza.recognition;

import android.content.Intent;
import android.os.Binder;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import mobi.dorvaza.base.content.LocaleUtils;
import mobi.dorvaza.sensor.ActivationCallback;
import mobi.dorvaza.sensor.BluetoothManager;
import mobi.dorvaza.util.Logger;

public class RecognitionBinder extends Binder {

    /**
     * Receives the speech events; while it is null, events are dropped, though a null result still
     * releases the headset.
     */
    SpeechCallback listener;
    /**
     * True from start() until a result, an error, a cancel or a stop without speech; the headset
     * callback reads it before listening begins.
     */
    boolean listening;
    private SpeechRecognizer recognizer;
    private BluetoothManager bluetooth;
    final RecognitionService service;
    /**
     * Set by the adapter when speech begins; stop() reads it to decide whether to report an empty
     * result.
     */
    boolean speechDetected;
    private String language;

    public RecognitionBinder(RecognitionService service) {
        this.service = service;
    }

    //===================================================================//

    public void createRecognizer() {
        // Must run before start, stop, cancel or notifyResult, since they use recognizer and
        // bluetooth. A null knownRecognizer passes null, which lets the platform choose its
        // default recognition service.
        Logger.log("RecognitionService.RecognitionBinder.onBind(): Creating speech recognizer");

        recognizer = SpeechRecognizer.createSpeechRecognizer(service,
                service.knownRecognizer);

        recognizer.setRecognitionListener(new RecognitionCallbackAdapter(this));
        bluetooth = BluetoothManager.getInstance(service);
    }

    public void destroyRecognizer() {
        Logger.log("RecognitionService.RecognitionBinder.onUnbind(): Destroying speech recognizer");
        // The listener is detached before destroy so that no late event reaches the adapter.
        recognizer.setRecognitionListener(null);
        recognizer.destroy();
        recognizer = null;
        bluetooth = null;
    }

    //===================================================================//

    public void setCallback(SpeechCallback listener) {
        this.listener = listener;
    }

    /**
     * The language startListening() asks for; null means the configuration locale.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    //===================================================================//

    final void notifyBeginningOfSpeech() {
        if(listener != null) {
            Logger.log("RecognitionService.RecognitionListener.onBeginningOfSpeech()");
            listener.onSpeechStart();
        }
    }

    final void notifyEndOfSpeech() {
        if(listener != null) {
            Logger.log("RecognitionService.RecognitionListener.onEndOfSpeech()");
            listener.onSpeechEnd();
        }
    }

    final void notifyReadyForSpeech() {
        if(listener != null) {
            Logger.log("RecognitionService.RecognitionListener.onReadyForSpeech()");
            listener.onReady();
        }
    }

    /**
     * Null means no usable text: from an error, an empty result list, or stop() before any speech.
     * Example: three such sessions in a row leave emptyResultCount at 3, and the next real result
     * resets it to 0; the counter changes only while a listener is set.
     */
    final void notifyResult(String result) {
        // try to deactivate headset in case of error
        if(result == null) {
            bluetooth.deactivateHeadset();
        }

        if(listener != null) {
            if(result == null) {
                Logger.log("RecognitionService.RecognitionListener.onResult(null)");
                service.emptyResultCount++;
            } else {
                Logger.log("RecognitionService.RecognitionListener.onResult(\"%s\")", result);
                service.emptyResultCount = 0;
            }
            listener.onResult(result);
        }
    }

    //===================================================================//

    public void start(String language) {

        // Null falls back to the language of the service's current configuration locale.
        if(language == null)
            language = LocaleUtils.toLanguage(service.getResources().getConfiguration().locale);

        Logger.log("RecognitionService.RecognitionBinder.start(): %s", language);

        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                        service.getPackageName())
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        ;

        // Set before headset activation, so isListening is already true while the headset callback
        // is awaited; cleared for each session, so a stop() before the callback reports no speech.
        listening = true;
        speechDetected = false;

        // With a headset connected, listening starts only from the activation callback, whatever
        // value it reports, unless stop() or cancel() came first.
        if(bluetooth.isHeadsetConnected())
            bluetooth.activateHeadset(new ActivationCallback() {
                @Override
                public void onActivated(boolean connected) {
                    // A cancel() or a stop() without speech clears listening first, so this
                    // delayed start is skipped.
                    if(listening)
                        beginListening(intent);
                }
            });
        else {
            beginListening(intent);
        }
    }

    public void startListening() {
        start(language);
    }

    private void beginListening(Intent intent) {
        Logger.log("RecognitionService.RecognitionBinder.startListening()");
        recognizer.startListening(intent);
    }

    public void stop() {
        Logger.log("RecognitionService.RecognitionBinder.stop()");
        recognizer.stopListening();
        bluetooth.deactivateHeadset();
        // Without speech, the session ends here with a null result to the listener. With speech,
        // listening stays true until the adapter's onResults or onError.
        if(!speechDetected) {
            listening = false;
            notifyResult(null);
        }
        // This runs after notifyResult(null), so the increment just made is undone and each
        // explicit stop leaves the counter at 0.
        service.emptyResultCount = 0;
    }

    /**
     * Clearing listening first keeps a pending headset callback from starting the recognizer; no
     * result is sent to the listener from here.
     */
    public void cancel() {
        Logger.log("RecognitionService.RecognitionBinder.cancel()");
        listening = false;
        recognizer.cancel();
    }

    public boolean isListening() {
        return listening;
    }
}
