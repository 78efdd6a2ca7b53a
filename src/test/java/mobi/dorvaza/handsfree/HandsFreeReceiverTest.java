/*
 * Tests the headset microphone button. Past the licence check, running MicrophoneButtonTask while
 * the mic overlay is shown must start the speech recognizer listening. A real media button
 * broadcast sent without the voice licence must lead to no MICROPHONE_BUTTON broadcast and no
 * started activity. The app's signatures are emptied before every test.
 */
package mobi.dorvaza.handsfree;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import mobi.dorvaza.appwidget.MicOverlayActivity;
import mobi.dorvaza.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HandsFreeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric leaves the app unsigned (null): signed by no certificate, it trusts no licence. */
    @Before
    public void signedByNoCertificate() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
    }

    /** Past the VOICE licence check: the button's broadcast, as MicrophoneButtonTask sends it. */
    @Test
    public void theHeadsetButtonStartsTheOpenMicListening() {
        // A recognizer service is registered so that the overlay has a SpeechRecognizer to create.
        Host.addRecognizer("com.example.recognizer", "com.example.recognizer.RecognitionService");
        // The overlay is created and resumed first, so the button press has a screen to start
        // listening in.
        Robolectric.buildActivity(MicOverlayActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        new MicrophoneButtonTask(new HandsFreeReceiver(), app,
                new Intent("mobi.dorvaza.intent.action.MICROPHONE_BUTTON"), new Timer()).run();
        shadowOf(Looper.getMainLooper()).idle();

        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(listening).getLastRecognizerIntent());
        // Listening happens inside the overlay already shown, so no further activity may be
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTheVoiceLicenceTheButtonDoesNothing() throws Exception {
        // Hands-free is switched on, so only the missing licence can keep the button from acting.
        app.getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("mobi.dorvaza.preferences.HANDSFREE", true).commit();
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any background work time to finish, and the second idle delivers what it
        // posted.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("mobi.dorvaza.intent.action.MICROPHONE_BUTTON", sent.getAction());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
