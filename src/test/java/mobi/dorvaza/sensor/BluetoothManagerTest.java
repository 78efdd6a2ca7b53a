/*
 * Tests BluetoothManager against Robolectric's AudioManager shadow, driving it with headset and
 * SCO broadcasts and with the main looper. Before each test the private static instance field is
 * cleared by reflection, so getInstance builds a new manager on this test's application instead of
 * one left from an earlier test. One test checks that a headset activation is answered exactly
 * once and that finishing speech turns SCO off. The other checks that a recognition session
 * cancelled and unbound before the headset answers never starts listening.
 */
package mobi.dorvaza.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.dorvaza.host.Host;
import mobi.dorvaza.recognition.RecognitionBinder;
import mobi.dorvaza.recognition.RecognitionService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** The manager is a process singleton: each test starts with a new one on this test's app. */
    @Before
    public void newManager() throws Exception {
        // Setting the static field to null needs no instance; if the field is renamed,
        // getDeclaredField throws and every test fails in setup.
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void broadcast(String action, String extra, int state) {
        // Broadcasts are delivered through the main looper, so it is idled before the manager's
        // state is checked.
        app.sendBroadcast(new Intent(action).putExtra(extra, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHeadsetIsActivatedOnceAndReleasedAfterSpeech() {
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        broadcast("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
                BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        BluetoothManager manager = BluetoothManager.getInstance(app);
        assertTrue(manager.isHeadsetConnected());

        final List<Boolean> activations = new ArrayList<Boolean>();
        manager.activateHeadset(new ActivationCallback() {
            @Override public void onActivated(boolean activated) {
                activations.add(activated);
            }
        });
        // activateHeadset turns SCO on at once, before any SCO broadcast arrives.
        assertTrue(audio.isBluetoothScoOn());
        // SCO is slow: the fallback answers after 200 ms, and SCO coming up later answers nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
                AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // Exactly one callback, true, is recorded after both the fallback and the connected
        // broadcast.
        assertEquals(Arrays.asList(true), activations);
        assertTrue(manager.isScoConnected());

        manager.onSpeechCompleted();
        // onSpeechCompleted releases the headset, so SCO is off again.
        assertFalse(audio.isBluetoothScoOn());
    }

    /** The mic overlay closed while the headset comes up: it cancels and unbinds, and nothing starts. */
    @Test
    public void listeningCancelledBeforeTheHeadsetAnswersNeverStarts() {
        // A recognition service is registered so that speech recognition finds one to bind.
        Host.addRecognizer("com.example.recognizer", "com.example.recognizer.RecognitionService");
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        broadcast("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
                BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        Intent bind = new Intent(app, RecognitionService.class);
        // The service is set up directly and bound with its own class's intent, so the test holds
        // the binder.
        RecognitionService service = Robolectric.setupService(RecognitionService.class);
        RecognitionBinder binder = (RecognitionBinder) service.onBind(bind);

        binder.startListening();
        binder.cancel();
        service.onUnbind(bind);
        // The looper runs past the 200 ms fallback, so an activation still pending when the
        // session was cancelled has had its chance to start listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(binder.isListening());
    }
}
