/*
 * Drives SpeechService through its binder under Robolectric, collecting each completed utterance
 * id in completed. One test starts the service with a query URI and expects that text spoken once,
 * after which the service stops itself. The other asks for speech before any voice is loaded. It
 * expects nothing to complete until onVoiceListChanged, and the utterance to complete once after
 * it. settle advances the main looper's clock so that delayed work in the service gets to run.
 */
package mobi.dorvaza.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import mobi.dorvaza.content.QueryUris;

/**
 * The speak path past ConversationActivity's VOICE licence gate: the service itself has none.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    /**
     * Completed utterance ids in the order they arrive. JUnit creates a new instance for each
     * test, so the list starts empty every time.
     */
    private final List<String> completed = new ArrayList<String>();

    private SpeechBinder bindTo(SpeechService service) {
        // Calls onBind directly instead of bindService; the cast holds only if the service returns
        // a SpeechBinder.
        SpeechBinder binder = (SpeechBinder) service.onBind(new Intent(RuntimeEnvironment.getApplication(), SpeechService.class));
        binder.setUtteranceListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override public void onUtteranceCompleted(String utteranceId) {
                completed.add(utteranceId);
            }
        });
        return binder;
    }

    private static void settle() {
        // Runs main-looper tasks due within the next second of Robolectric's clock, delayed ones
        // included; idle() alone runs only tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTextUriIsSpokenAndTheServiceStopsWhenItIsDone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechService.class)
                .setData(QueryUris.toUri("hello"));
        ServiceController<SpeechService> controller = Robolectric.buildService(SpeechService.class, intent).create();
        // Binding before startCommand puts the listener in place before any speech can complete.
        bindTo(controller.get());
        settle();
        controller.startCommand(0, 1);
        settle();

        assertEquals(Arrays.asList("query:hello"), completed);
        // The service must have called stopSelf once the only utterance was done.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void speechAskedForBeforeTheVoiceLoadsIsSpokenOnce() {
        SpeechService service = Robolectric.buildService(SpeechService.class).create().get();
        SpeechBinder binder = bindTo(service);
        // The second argument is the utterance id, and it comes back unchanged in completed.
        binder.speak("Hello", "app://mobi.dorvaza.ru/en_US/1/x/1");
        shadowOf(Looper.getMainLooper()).idle();
        // idle() runs only the tasks due now, so an empty list shows that nothing has been spoken
        // yet.
        assertTrue(completed.isEmpty());

        settle();
        binder.onVoiceListChanged();
        settle();
        // Exactly one entry after the voice list changes: the request made earlier is spoken once,
        // not once per attempt.
        assertEquals(Arrays.asList("app://mobi.dorvaza.ru/en_US/1/x/1"), completed);
    }
}
