/*
 * Binds the overlay to the recognition service and turns recognition callbacks into overlay UI
 * changes. On connection it installs itself as the callback and sets the requested language. It
 * then swaps the mic image and halo as speech readiness changes, and on a result either forwards
 * the text to the conversation screen or reports no match and closes. The binding is released once
 * a result arrives.
 */
package mobi.dorvaza.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.recognition.RecognitionAgent;
import mobi.dorvaza.recognition.RecognitionBinder;
import mobi.dorvaza.recognition.RecognitionService;
import mobi.dorvaza.recognition.SpeechCallback;
import mobi.dorvaza.ru.R;

class RecognitionConnection extends ServiceBinding<RecognitionBinder>
        implements SpeechCallback {

    final MicOverlayActivity activity;

    @Override
    protected void onConnected(IBinder service) {
        attachRecognizer((RecognitionBinder) service);
    }

    @Override
    protected void onDisconnected(IBinder service) {
        detachRecognizer((RecognitionBinder) service);
    }

    protected RecognitionConnection(MicOverlayActivity activity) {
        super(activity, RecognitionService.class, Context.BIND_AUTO_CREATE);
        this.activity = activity;
    }

    /**
     * A connection can arrive after the overlay started finishing, so it is released at once
     * instead of attaching a callback to a closing UI.
     */
    protected void attachRecognizer(RecognitionBinder binder) {
        if (activity.isFinishing()) {
            unbind(activity);
        } else {
            binder.setCallback(this);
            // The language extra is optional, so setLanguage may receive null.
            binder.setLanguage(activity.getIntent().getStringExtra("mobi.dorvaza.intent.extra.LANGUAGE"));
        }
    }

    /**
     * Clears the callback so the service no longer calls into this activity after disconnection.
     */
    protected void detachRecognizer(RecognitionBinder binder) {
        binder.setCallback(null);
    }

    @Override
    public void onSpeechStart() { }

    @Override
    public void onSpeechEnd() {
        activity.micButton.setImageResource(R.drawable.mic_floating_not_ready);
        activity.micButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

        activity.haloView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReady() {
        activity.micButton.setImageResource(R.drawable.mic_floating_listening);
        activity.micButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        activity.haloView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(String text) {
        // Unbinding comes before either branch so the service is released whether or not text was
        // recognised.
        unbind(activity);
        if (text != null) {
            // On a match the overlay is not finished here: starting the conversation pauses it,
            // and onPause finishes it unless FINISH_ON_PAUSE is false.
            activity.startActivity(MicOverlayActivity.createProcessInputIntent(activity, text));
        } else {
            Toast.makeText(activity, R.string.appwidget_toast_no_match, Toast.LENGTH_SHORT).show();
            // the conversation shows how to be heard: RecognitionAgent's help bubble
            try {
                // A send failure is swallowed: the toast has already told the user, and the
                // overlay still finishes below.
                new PendingRequest.Builder("mobi.dorvaza.intent.action.BUBBLE_CLICK", activity, RecognitionAgent.class)
                        .build(AppUris.buildUri(activity.getPackageName(), activity.getResources().getConfiguration().locale))
                        .createPendingIntent(activity).send();
            } catch (PendingIntent.CanceledException ignore) {
                // ignore
            }
            activity.finish();
        }
    }

    @Override
    public void onVolume(int dB) {
        // Each level reported in dB drives the halo size through LevelCircleDrawable.
        activity.haloDrawable.setLevelAnimated(dB, true);
    }
}
