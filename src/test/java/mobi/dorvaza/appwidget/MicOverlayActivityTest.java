/*
 * Runs MicOverlayActivity under Robolectric with a registered speech recognition service, and
 * drives its SpeechRecognizer through ShadowSpeechRecognizer callbacks. Setup starts the overlay
 * with a language extra. The tests then tap the mic and trigger readiness, loudness, results or
 * errors. They check the intent handed to the conversation, the toast and finishing when nothing
 * is heard, the recognizer being destroyed when the overlay closes untouched, and the halo
 * drawable's final level. The main looper is idled after each step so that posted work has run
 * before anything is checked.
 */
package mobi.dorvaza.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import mobi.dorvaza.ConversationActivity;
import mobi.dorvaza.host.Host;
import mobi.dorvaza.ru.R;

@RunWith(RobolectricTestRunner.class)
public class MicOverlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MicOverlayActivity> controller;

    /** The device's recognizer, as a phone with the Google app has it. */
    @Before
    public void openTheOverlay() {
        // Registers a recognition service with Host, so the overlay can create a SpeechRecognizer.
        Host.addRecognizer("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.GoogleRecognitionService");

        // The recognizer intent must carry this language, as the first test checks.
        controller = Robolectric.buildActivity(MicOverlayActivity.class, new Intent(app, MicOverlayActivity.class)
                .putExtra("mobi.dorvaza.intent.extra.LANGUAGE", "en-US")).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recently created recognizer, which the tap is expected to have started
     * listening.
     */
    private static SpeechRecognizer tapTheMic(MicOverlayActivity activity) {
        activity.findViewById(R.id.appwidget_mic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void aPhraseHeardIsSentToTheConversationAsInput() {
        MicOverlayActivity activity = controller.get();
        SpeechRecognizer recognizer = tapTheMic(activity);
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Readiness followed by an RMS of 5 must make the halo visible.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnRmsChanged(5f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mic_halo).getVisibility());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList("weather in Moscow", "whether in Moscow")));
        shadowOf(recognizer).triggerOnResults(heard);

        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, ConversationActivity.class), input.getComponent());
        assertEquals("mobi.dorvaza.intent.action.PROCESS_INPUT", input.getAction());
        // The first hypothesis becomes a query: uri with its spaces percent-encoded, so "weather
        // in Moscow" turns into "query:weather%20in%20Moscow".
        assertEquals("query:weather%20in%20Moscow", input.getDataString());
    }

    @Test
    public void nothingHeardSaysSoAndCloses() {
        MicOverlayActivity activity = controller.get();
        // ERROR_SPEECH_TIMEOUT counts as nothing heard.
        shadowOf(tapTheMic(activity)).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);

        assertEquals(app.getString(R.string.appwidget_toast_no_match), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedWithoutListeningItLetsTheRecognizerGo() {
        // Taken before any tap, so this is the recognizer created while the overlay was set up.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Closing without a tap must still destroy that recognizer.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void theHaloGrowsToTheLoudnessHeard() {
        MicOverlayActivity activity = controller.get();
        SpeechRecognizer recognizer = tapTheMic(activity);
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // Counts invalidate calls; each one is a frame the halo asks to have drawn.
        final int[] frames = {0};
        Drawable.Callback screen = new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { frames[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        };
        // Attaching this callback lets the test see each invalidation the drawable makes.
        activity.haloDrawable.setCallback(screen);
        shadowOf(recognizer).triggerOnRmsChanged(5f);
        shadowOf(Looper.getMainLooper()).idle();

        // the screen draws each frame the halo asks for, 16 ms apart
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each pass clears the count, draws once and advances the clock 16 ms. The loop stops when
        // a draw asks for no further frame, or after 100 frames (1.6 s).
        for (int drawn = 0; frames[0] > 0 && drawn < 100; drawn++) {
            frames[0] = 0;
            activity.haloDrawable.draw(canvas);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        // The halo settles at 5000, half of a Drawable's level range of 0 to 10000.
        assertEquals(5000, activity.haloDrawable.getLevel());
    }
}
