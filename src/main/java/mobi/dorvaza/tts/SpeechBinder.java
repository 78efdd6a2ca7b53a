/*
 * Speaks text through the Vocalizer engine for SpeechService and reports each finished utterance
 * back to it. speak only posts a message to a main-looper handler, and handleMessage does the
 * work: it picks an audio stream, then speaks, stops, or parks the request in pendingSpeech if no
 * voice is loaded yet. When the engine reports state 2 or a changed voice list, loadSelectedVoice
 * loads a voice and reposts the parked request. The completion callback lets the service stop
 * itself once nothing is left, then notifies the optional listener.
 */
package mobi.dorvaza.tts;

import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Pair;

import com.nuance.android.vocalizer.VocalizerAudioOutputListener;
import com.nuance.android.vocalizer.VocalizerAudioSettings;
import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerEngineListener;
import com.nuance.android.vocalizer.VocalizerSpeechMark;
import com.nuance.android.vocalizer.VocalizerSpeechMarkListener;
import com.nuance.android.vocalizer.VocalizerVoice;

import mobi.dorvaza.sensor.BluetoothManager;

public class SpeechBinder extends Binder
        implements Handler.Callback, VocalizerAudioOutputListener, VocalizerEngineListener, VocalizerSpeechMarkListener {
    final SpeechService service;

    private VocalizerEngine engine;
    private BluetoothManager bluetoothManager;

    private TextToSpeech.OnUtteranceCompletedListener utteranceListener;

    /**
     * Holds at most one request that arrived before a voice was loaded; a newer one replaces it,
     * and it is replayed once a voice loads.
     */
    private Pair<CharSequence, String> pendingSpeech;
    /**
     * Requests are posted to the main looper, so handleMessage makes its engine calls there, in
     * the order speak was called.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    public SpeechBinder(SpeechService service) {
        this.service = service;
    }

    /**
     * Must run before any request is handled, since handleMessage uses both engine and
     * bluetoothManager; the listeners are registered before engine.initialize() so its callbacks
     * reach this object.
     */
    protected void initialize() {
        engine = new VocalizerEngine(service.getApplicationContext());

        engine.setListener(this);
        engine.setSpeechMarkListener(this);
        engine.setAudioOutputListener(this, false);
        engine.initialize();

        bluetoothManager = BluetoothManager.getInstance(service);
    }
    
    public void setUtteranceListener(TextToSpeech.OnUtteranceCompletedListener utteranceListener) {
        this.utteranceListener = utteranceListener;
    }    

    /**
     * A null text asks handleMessage to stop the engine instead of speaking.
     */
    public void speak(CharSequence text, String utteranceId) {
        Message.obtain(handler, 0, Pair.create(text, utteranceId)).sendToTarget();
    }

    protected void release() {
        if (engine.isInitialized()) {
            engine.stop();
            engine.release();
            bluetoothManager = null;
        }
    }

    @Override
    public void onStateChanged(final int state) {
        // Only state 2 triggers voice loading; every other state is ignored.
        switch (state) {
        case 2:
            loadSelectedVoice();
            break;
        }
    }

    /**
     * Always takes the first voice in the list and sets volume, rate and pitch to 100; an
     * exception is logged, not thrown. A parked request is reposted even if loading failed, and
     * then handleMessage parks it again.
     */
    public void loadSelectedVoice() {
        VocalizerVoice[] voices = engine.getVoiceList();
        if (voices == null) {
            Log.e("SpeechService", "loadSelectedVoice: no available voices.");
            return;
        }
        if (voices.length > 0) {
            try {
                VocalizerVoice voice = voices[0];
                if (engine.loadVoice(voice)) {
                    engine.setSpeechVolume(100);
                    engine.setSpeechRate(100);
                    engine.setSpeechPitch(100);
                }
            } catch (Exception e) {
                Log.e("SpeechService", "EXCEPTION WHILE TRYING TO LOAD VOICE: " + e);
            }
        }
        if (pendingSpeech != null) {
            speak(pendingSpeech.first, pendingSpeech.second);
            // Spoken once: a later voice load must not say it again.
            pendingSpeech = null;
        }
    }

    @Override
    public void onVoiceListChanged() {
        loadSelectedVoice();
    }

    @Override
    public void onSpeakElementStarted(String requester) {
    }

    @Override
    public void onAudioData(VocalizerAudioSettings settings, short[] data) {
    }

    @Override
    public void onSpeakElementCompleted(String requester) {
        // When this was the last tracked utterance the service stops itself; the listener is still
        // told afterwards.
        if (service.removeUtterance(requester)) {
            service.stopSelf();
        }
        if(utteranceListener != null) utteranceListener.onUtteranceCompleted(requester);
    }

    @Override
    public void onSpeechMarkReceived(VocalizerSpeechMark speechMark) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        @SuppressWarnings("unchecked")
        final Pair<CharSequence, String> speech = (Pair<CharSequence, String>) msg.obj;
        CharSequence text = speech.first;
        String utteranceId = speech.second;
        if (engine.getCurrentVoice() != null) {
            if (text != null) {
                // Audio goes to the voice-call stream while a Bluetooth SCO link is up, otherwise
                // to the music stream.
                if (bluetoothManager.isScoConnected()) {
                    engine.setAudioStream(AudioManager.STREAM_VOICE_CALL);
                } else {
                    engine.setAudioStream(AudioManager.STREAM_MUSIC);
                }
                engine.speak(text.toString(), true, utteranceId);
            } else {
                engine.stop();
            }
        } else {
            pendingSpeech = speech;
        }
        return true;
    }

}
