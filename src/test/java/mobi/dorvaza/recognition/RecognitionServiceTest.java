package mobi.dorvaza.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();
    private RecognitionBinder binder;

    /** The device's recognizer, as a phone with the Google app has it. */
    @Before
    public void bindWithADeviceRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.serviceInfo.name = "com.google.android.voicesearch.GoogleRecognitionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.speech.RecognitionService"), recognizer);

        app.bindService(new Intent(app, RecognitionService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (RecognitionBinder) service;
            }
            @Override public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        binder.setCallback(new SpeechCallback() {
            @Override public void onSpeechStart() { }
            @Override public void onVolume(int level) { }
            @Override public void onResult(String result) { results.add(result); }
            @Override public void onSpeechEnd() { }
            @Override public void onReady() { }
        });
    }

    @Test
    public void thePhraseHeardInTheLanguageSetReachesTheCallback() {
        binder.setLanguage("en-US");
        binder.startListening();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binder.isListening());

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList("what is 2 plus 3", "what is two plus three")));
        shadowOf(recognizer).triggerOnResults(heard);

        assertEquals(Arrays.asList("what is 2 plus 3"), results);
        assertTrue(!binder.isListening());
    }

    @Test
    public void anErrorEndsListeningWithNoText() {
        binder.startListening();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);

        assertEquals(Arrays.asList((String) null), results);
        assertTrue(!binder.isListening());
    }
}
