/*
 * Shows a small floating mic window centred on the widget or shortcut that launched it and runs
 * one speech recognition round through a bound service. RecognitionConnection drives the UI
 * through the package-private fields as recognition progresses, and MicrophoneReceiver and
 * ScreenOffReceiver act on it from outside. Everything bound or registered in onCreate is released
 * in onDestroy, and the overlay finishes itself on pause, on screen-off or on a halo tap.
 */
package mobi.dorvaza.appwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import mobi.dorvaza.ConversationActivity;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.location.LocationService;
import mobi.dorvaza.recognition.RecognitionBinder;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.LocaleHelper;
import mobi.dorvaza.widget.LevelCircleDrawable;

/**
 * Floating mic activity, launched from a home screen widget or shortcut.
 */
public class MicOverlayActivity extends Activity implements View.OnClickListener {

    /**
     * Package-private so that RecognitionConnection and MicrophoneReceiver can update the halo and
     * mic button directly.
     */
    LevelCircleDrawable haloDrawable;
    ImageView micButton;
    ImageView haloView;

    private ServiceBinding<RecognitionBinder> recognitionConnection;
    private MicrophoneReceiver microphoneReceiver;
    private ScreenOffReceiver screenOffReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and before building the locale URI, so the
        // service and the inflated layout both see the same configuration.
        LocaleHelper.applyLocale(this);

        // pass the current locale to the dispatcher service
        @SuppressWarnings("deprecation")
        Uri localeUri = AppUris.buildLocaleUri(getPackageName(), getResources().getConfiguration().locale);
        startService(new Intent(null, localeUri, this, DispatcherService.class));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.appwidget_ac_mic_overlay);
        // These flags let the overlay appear over the lock screen and wake the display, so a
        // widget tap or the microphone broadcast works even when the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Rect bounds = computeSourceBounds(getIntent());
        final int originWidth = bounds.width();
        final int originHeight = bounds.height();

        Resources res = getResources();
        final int sizeMin = res.getDimensionPixelSize(R.dimen.mic_floating_size_min);
        final int sizeMax = res.getDimensionPixelSize(R.dimen.mic_floating_size_max);
        final int halo = res.getColor(R.color.mic_floating_halo);
        final int haloDuration = res.getInteger(R.integer.duration_mic_floating_halo);

        // The halo grows between sizeMin and sizeMax as onVolume feeds it levels.
        haloDrawable = new LevelCircleDrawable(sizeMin, sizeMax, halo, haloDuration);

        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Absolute placement: with LEFT|TOP gravity, lp.x and lp.y become screen coordinates, and
        // NO_LIMITS lets the window extend past the screen edge when the source sits near it.
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.gravity= Gravity.LEFT | Gravity.TOP;

        // Centres a sizeMax square on the source bounds. For example, left 100, width 200 and
        // sizeMax 120 give x = 100 + 40 = 140. A source narrower than sizeMax gives a negative
        // offset, moving the window left of the source.
        lp.x = bounds.left + (originWidth - sizeMax) / 2;
        lp.y=  bounds.top + (originHeight - sizeMax) / 2;

        lp.width = sizeMax;
        lp.height = sizeMax;

        micButton = (ImageView) findViewById(R.id.appwidget_mic);
        micButton.setOnClickListener(this);
        haloView = (ImageView) findViewById(R.id.mic_halo);
        haloView.setImageDrawable(haloDrawable);
        haloView.setOnClickListener(this);

        // Binding is asynchronous: until RecognitionConnection reports a connection, isConnected
        // is false and mic clicks do nothing.
        recognitionConnection = new RecognitionConnection(this);
        recognitionConnection.bind(this);

        microphoneReceiver = new MicrophoneReceiver(this);
        microphoneReceiver.register();

        screenOffReceiver = new ScreenOffReceiver(this);
        screenOffReceiver.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with release in onStop, so location is held only while the overlay is visible.
        LocationService.retain(this);
    }

    @Override
    protected void onPause() {
        // An active listening session is cancelled and the service released when the overlay
        // leaves the foreground. If the service is idle, the binding is kept until onDestroy.
        if (recognitionConnection.isConnected()) {
            RecognitionBinder binder = recognitionConnection.asBinder();
            if (binder.isListening()) {
                binder.cancel();
                recognitionConnection.unbind(this);
            }
        }

        super.onPause();

        // Unless the launching intent sets this extra to false, any pause, such as starting
        // ConversationActivity or opening another app, ends the overlay.
        if (!isFinishing() &&
                getIntent().getBooleanExtra("mobi.dorvaza.intent.extra.FINISH_ON_PAUSE", true)) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationService.release(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mic_halo:
                finish();
                break;
            case R.id.appwidget_mic:
                // The button is disabled before listening starts and is never re-enabled here, so
                // each overlay runs at most one recognition, including clicks emulated by
                // MicrophoneReceiver.
                micButton.setEnabled(false);
                if (recognitionConnection.isConnected() && !isFinishing()) {
                    RecognitionBinder binder = recognitionConnection.asBinder();
                    binder.startListening();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        microphoneReceiver.unregister();
        screenOffReceiver.unregister();
        // onPause lets the binding go only while listening: closed any other way, it goes here.
        recognitionConnection.unbind(this);
        super.onDestroy();
    }

    /**
     * Builds the hand-off to the conversation screen: the recognised text travels as the intent
     * data URI, and NEW_TASK is needed because callers may pass a non-activity context.
     */
    protected static Intent createProcessInputIntent(Context context, CharSequence query) {
        final Intent i = new Intent(context, ConversationActivity.class);
        i.setAction("mobi.dorvaza.intent.action.PROCESS_INPUT");
        i.setData(QueryUris.toUri(query));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Returns the rectangle the mic is centred on: the launcher-supplied source bounds, shifted by
     * an optional offset extra, or a fallback square.
     */
    private Rect computeSourceBounds(Intent intent) {
        Rect bounds = intent.getSourceBounds();
        if (bounds == null) {
            // fall back to a square at the bottom of the screen when no bounds are provided
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int displayHeight = metrics.heightPixels;
            final int displayWidth = metrics.widthPixels;
            // Takes a bottom-anchored square as wide as the display: 1080x1920 gives (0, 840,
            // 1080, 1920). In landscape, 1920x1080 clamps the top to 0, giving the whole screen.
            bounds = new Rect(0, Math.max(0, displayHeight - displayWidth), displayWidth, displayHeight);
        } else {
            // apply sourceBounds offset extra, if one was set
            Point offset = intent.getParcelableExtra("mobi.dorvaza.intent.extra.SOURCE_BOUNDS_OFFSET");
            if (offset != null) {
                // make a defensive copy
                bounds = new Rect(bounds);
                bounds.offset(offset.x, offset.y);
            }
        }
        return bounds;
    }
}
