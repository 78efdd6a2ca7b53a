/*
 * A started service that speaks the text carried in the start intent's data URI and stops itself
 * once every utterance it started has completed. onStartCommand records the whole data string as
 * the utterance id and passes the text to SpeechBinder. The binder's completion callback calls
 * removeUtterance, and a true result ends the service.
 */
package mobi.dorvaza.tts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;

import mobi.dorvaza.content.QueryUris;

public class SpeechService extends Service{
    private SpeechBinder binder;

    private HashSet<String> pendingUtterances = new HashSet<String>();

    @Override
    public void onCreate() {
        binder = new SpeechBinder(this);
        binder.initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String text = QueryUris.getQuery(intent.getData());
        final String utteranceId = intent.getDataString();
        trackUtterance(utteranceId);

        binder.speak(text, utteranceId);

        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.release();
        super.onDestroy();
    }

    private void trackUtterance(final String utteranceId) {
        pendingUtterances.add(utteranceId);
    }

    /**
     * Returns true only when this removal empties a set that was not empty. Equal ids are stored
     * once, so two starts with the same URI finish after one completion.
     */
    final boolean removeUtterance(final String utteranceId) {
        if (!pendingUtterances.isEmpty()) {
            pendingUtterances.remove(utteranceId);
            if (pendingUtterances.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
