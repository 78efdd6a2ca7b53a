/*
 * Runs the main conversation screen. User input from intents, buttons and bubbles goes to a
 * dispatcher service held in coreConnection, and each input is shown as a user bubble, a progress
 * bubble and a trailing manual-input bubble in bubblesLayout. Responses later replace the progress
 * bubble inside their request's container. The first response of a request is read aloud through
 * the speech service if speech is bound, enabled and licensed. Intents and clicks post numeric
 * messages to messageQueue, a gated handler whose target is uiHandler, so ConversationHandler (the
 * callback of both uiHandler and listenerHandler) does the actual work. Setup and teardown are
 * paired across lifecycle callbacks: onCreate/onDestroy, onStart/onStop and onResume/onPause.
 */
package mobi.dorvaza;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obnotix.report.CrashReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;

import java.util.Locale;

import mobi.dorvaza.appwidget.MicOverlayActivity;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.LocaleUtils;
import mobi.dorvaza.base.content.LocalizedContext;
import mobi.dorvaza.builtin.camera.CameraActivity;
import mobi.dorvaza.builtin.macro.MacroStore;
import mobi.dorvaza.client.content.BubbleCallback;
import mobi.dorvaza.compat.BrandingFeatures;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.location.LocationChecks;
import mobi.dorvaza.core.location.LocationTracker;
import mobi.dorvaza.core.flags.TypeFlags;
import mobi.dorvaza.handler.GatedHandler;
import mobi.dorvaza.handler.HandlerFactory;
import mobi.dorvaza.handsfree.HandsFreeReceiver;
import mobi.dorvaza.inflater.context.ContextFactory;
import mobi.dorvaza.location.LocationActivity;
import mobi.dorvaza.location.LocationService;
import mobi.dorvaza.monetization.License;
import mobi.dorvaza.monetization.LicenseManager;
import mobi.dorvaza.monetization.LicenseStatus;
import mobi.dorvaza.monetization.LoginAgent;
import mobi.dorvaza.monetization.MonetizationAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.sensor.BluetoothManager;
import mobi.dorvaza.sensor.ScoListener;
import mobi.dorvaza.tts.SpeechBinder;
import mobi.dorvaza.util.AppUtils;
import mobi.dorvaza.util.LocaleHelper;
import mobi.dorvaza.util.Logger;
import mobi.dorvaza.util.UriUtils;
import mobi.dorvaza.util.response.ResponseView;
import mobi.dorvaza.view.AlternativesView;
import mobi.dorvaza.view.SpaciousLinearLayout;

/**
 * A main interaction activity.
 */
public class ConversationActivity extends Activity
                                  implements View.OnClickListener,
                                             BubbleCallback,
                                             ScoListener {
    /**
     * Request codes matched in onActivityResult. REQUCODE_INTENT is package-visible, so other
     * classes in this package can use it; its results are forwarded to activityResultReceiver.
     */
    private static final int REQUCODE_LOCATION_PICKER = 3;
    private static final int REQUCODE_PURCHASE = 2;
    private static final int REQUCODE_CAMERA = 42;
    static final int REQUCODE_INTENT = 4;

    /**
     * Wrapped context passed to ResponseView.createView when response bubbles are built in
     * addResponseView.
     */
    private final Context context = ContextFactory.wrap(this);

    ScrollView bubblesScroller;
    /**
     * Children carry view tags that the bubble helpers depend on: tag_push marks pinned bubbles,
     * tag_request_tag groups bubbles by request, and tag_manual_input marks the trailing
     * manual-input bubble.
     */
    SpaciousLinearLayout bubblesLayout;
    ImageButton microphoneButton;
    private View cameraButton;
    private ImageButton shortcutsButton;

    /**
     * uiHandler runs on the main looper and listenerHandler on a background "listener" thread.
     * Both share one ConversationHandler callback, and messageQueue forwards its messages to
     * uiHandler.
     */
    Handler uiHandler;
    Handler listenerHandler;
    GatedHandler messageQueue;

    /**
     * Holds the URI of the latest first-response when that response is a question; it is reset to
     * null when the first response of a request is not a question.
     */
    Uri questionUri;

    private MicrophoneReceiver microphoneReceiver;
    private ScreenOffReceiver screenOffReceiver;
    private ActivityResultReceiver activityResultReceiver;
    private LicenseReceiver licenseReceiver;
    private CommandReceiver commandReceiver;

    ServiceBinding<DispatcherBinder> coreConnection;
    private LoginThread loginThread;
    private ServiceBinding<SpeechBinder> speechConnection;
    BluetoothManager bluetoothManager;

    /**
     * True after speak was last allowed through with non-null text. It selects the microphone icon
     * and whether a microphone tap only stops speech.
     */
    boolean speaking;
    private MacroStore macroManager;
    /**
     * Last status shown by setShortcutsIcon. It starts at 0, so a first call with status 0 changes
     * nothing.
     */
    private int shortcutsIconState;

    /**
     * URI of the most recently added response, or null before any response arrives. New inputs,
     * requests and launched activities use it as their origin or data.
     */
    Uri currentUri;

    @Override
    protected void onStart() {
        LocationService.retain(this);
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        licenseReceiver = new LicenseReceiver(this);
        licenseReceiver.register();
        loginThread = new LoginThread(this);
        loginThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        microphoneReceiver.register();

        if (!speechConnection.bind(this)) {
            Logger.warn("Speech not bound");
        }

        refreshBanner();
        HandsFreeReceiver.registerMediaButton(this);
        InMobiAnalytics.startSession(this.getApplicationContext());
    }

    /**
     * Passes text to the speech binder only after four gates: the speech connection is bound, the
     * service is ready, the SPEECH preference (default true) is on, and the voice license is
     * purchased. If any gate fails, the method returns before speaking or the icon changes.
     * Non-null text sets speaking and the mute icon. Null text clears speaking, restores the plain
     * microphone icon and is still passed on to the binder.
     */
    final void speak(CharSequence text, String requestId) {
        if (!speechConnection.isBound()) { return; }
        if (!speechConnection.isReady()) {
            Logger.warn("Cannot speak");
            return;
        }
        if (!getBooleanPreference("mobi.dorvaza.preferences.SPEECH", true)) {
            Logger.log("Speech disabled by user");
            return;
        }
        License speechLicense = LicenseManager.getInstance(this).getLicenseForPackage("mobi.dorvaza.tts.VOICE");
        if (!LicenseStatus.isPurchased(speechLicense)) {
            Logger.log("Speech is not yet purchased");
            return;
        }
        if (text != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        speaking = (text != null);
        microphoneButton.setImageResource(speaking ? R.drawable.mic_mute : R.drawable.mic);
        SpeechBinder binder = speechConnection.asBinder();
        binder.speak(text, requestId);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        LocaleHelper.applyLocale(this);
        macroManager = MacroStore.open(this);

        // Initialize the error handler
        CrashReporter.initWithApiKey(this, getString(R.string.bugsense_key));

        // Locked to portrait, so the activity is not recreated on rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.ac_main);

        View branding = findViewById(R.id.branding_container);
        ImageView brandingIcon = (ImageView) findViewById(R.id.branding_icon);
        // The branding row is shown with the large icon only when this branding feature is
        // enabled, and is hidden otherwise.
        if (BrandingFeatures.isFeatureEnabled(this, R.id.branding_huawei)) {
            brandingIcon.setImageResource(R.drawable.branding_huawei_huge);
            branding.setVisibility(View.VISIBLE);
        } else {
            branding.setVisibility(View.GONE);
        }

        // One callback serves both the main looper handler and the background "listener" handler
        ConversationHandler helper = new ConversationHandler(this);
        uiHandler = new Handler(getMainLooper(), helper);
        listenerHandler = HandlerFactory.newHandler(
                "listener",
                helper);

        messageQueue = HandlerFactory.newGatedHandlerFromTarget(
                "queue",
                uiHandler);

        bubblesScroller = (ScrollView) findViewById(R.id.bubbles_scroller);
        bubblesLayout = (SpaciousLinearLayout) findViewById(R.id.bubbles);

        microphoneButton = (ImageButton) findViewById(R.id.btn_microphone);
        microphoneButton.setOnClickListener(this);

        cameraButton = findViewById(R.id.btn_camera);
        // The camera button is enabled only if some activity can handle ACTION_IMAGE_CAPTURE.
        cameraButton.setEnabled(AppUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE));
        cameraButton.setOnClickListener(this);

        shortcutsButton = (ImageButton) findViewById(R.id.btn_shortcuts);
        shortcutsButton.setEnabled(true);
        shortcutsButton.setOnClickListener(this);

        // Bind to the dispatcher service
        Locale locale = getResources().getConfiguration().locale;
        // The dispatcher is bound with an intent that has no action and carries an app URI built
        // from the package name and the current configuration locale.
        Uri appUri = AppUris.buildUri(getPackageName(), locale);
        Intent serviceIntent = new Intent(null, appUri);
        coreConnection = new DispatcherConnection(this, serviceIntent);
        coreConnection.bind(this);
        speechConnection = new SpeechConnection(this);

        String action = getIntent().getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            messageQueue.obtainMessage(512)
                        .sendToTarget();
        }
        if (Intent.ACTION_ASSIST.equals(action)) {
            messageQueue.obtainMessage(512)
                        .sendToTarget();
        }

        microphoneReceiver = new MicrophoneReceiver(this);
        screenOffReceiver = new ScreenOffReceiver(this);
        screenOffReceiver.register();

        activityResultReceiver = new ActivityResultReceiver(this);
        activityResultReceiver.register();

        // The warning is inflated with a default-locale context and tagged as a push bubble, so
        // trimBubbles keeps it and removeBubblesForRequest skips it.
        if (!LocaleHelper.isLocaleSupported(this)) {
            // Show a warning that the current language is not supported
            LayoutInflater inflater = (LayoutInflater) LocalizedContext.wrapWithDefaultLocale(this)
                                                                       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View unsupported = inflater.inflate(R.layout.push_unsupported_language, bubblesLayout, false);
            unsupported.setTag(R.id.tag_push, Boolean.TRUE);
            bubblesLayout.addView(unsupported);
        }
        SharedPreferences preferences = getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);
        // HANDSFREE is written as true only when the key is absent. A value the user already set
        // is kept.
        if (!preferences.contains("mobi.dorvaza.preferences.HANDSFREE")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("mobi.dorvaza.preferences.HANDSFREE", true);
            editor.commit();
        }

        // Bluetooth manager
        bluetoothManager = BluetoothManager.getInstance(this);
        bluetoothManager.setScoListener(this);

        // Sends the launch intent through the same dispatch path used for later intents, so custom
        // launch actions are handled exactly as on redelivery.
        onNewIntent(getIntent());

        // Registered for the activity's whole life: list screens and the shortcuts banner send
        // their requests while this activity is paused.
        commandReceiver = new CommandReceiver(this);
        registerReceiver(commandReceiver, commandReceiver.getIntentFilter());

        InMobi.initialize(this.getApplicationContext(), getString(R.string.inmobi_property_id));
        InMobiAnalytics.startSession(this.getApplicationContext());
    }

    /**
     * Looks up the banner views and delegates the content to showBannerLicense. Clicks on the
     * banner and on its close button both go to onClick.
     */
    final void refreshBanner() {
        View banner = findViewById(R.id.btn_banner);
        TextView bannerText = (TextView) banner.findViewById(android.R.id.text1);
        ImageView bannerClose = (ImageView) banner.findViewById(android.R.id.closeButton);

        showBannerLicense(banner, bannerText);

        banner.setOnClickListener(this);
        bannerClose.setOnClickListener(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if ("mobi.dorvaza.intent.action.LAUNCH_CAMERA".equals(action)) {
            messageQueue.obtainMessage(65536).sendToTarget();
            return;
        }
        if ("mobi.dorvaza.intent.action.LAUNCH_SHORTCUTS".equals(action)) {
            messageQueue.obtainMessage(131072).sendToTarget();
            return;
        }
        if ("mobi.dorvaza.intent.action.PROCESS_INPUT".equals(action)) {
            PendingInput input;
            if (intent.hasExtra("mobi.dorvaza.intent.extra.PENDING_INPUT")) {
                input = intent.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_INPUT");
            } else {
                input = QueryUris.fromUri(intent.getData());
            }
            messageQueue.obtainMessage(1, input).sendToTarget();
            return;
        }
        if (Intent.ACTION_ASSIST.equals(action)) {
            messageQueue.obtainMessage(196608).sendToTarget();
            return;
        }
        if ("mobi.dorvaza.intent.action.WAKEUP".equals(action) || Intent.ACTION_VOICE_COMMAND.equals(action)) {
            // Shows the window over the lock screen, dismisses the keyguard and turns the screen
            // on and keeps it on, then queues the same message as ACTION_ASSIST.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            messageQueue.obtainMessage(196608).sendToTarget();
            return;
        }
    }

    @Override
    protected void onPause() {
        // speak(null, null) runs before unbind because speak returns early once the connection is
        // unbound. This resets speaking and the microphone icon while the binder is still
        // reachable.
        microphoneReceiver.unregister();
        speak(null, null);
        speechConnection.unbind(this);
        InMobiAnalytics.endSession();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: releases the location service, stops tracking and dispatches analytics,
        // and unregisters the license receiver.
        LocationService.release(this);
        EasyTracker.getInstance().activityStop(this);
        EasyTracker.getInstance().dispatch();
        licenseReceiver.unregister();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations and binding made in onCreate, including commandReceiver, which
        // stays registered while the activity is paused.
        screenOffReceiver.unregister();
        activityResultReceiver.unregister();
        unregisterReceiver(commandReceiver);
        CrashReporter.sendAnalytics(this);
        coreConnection.unbind(this);
        InMobiAnalytics.endSession();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every handled view id returns from its own case, and clicks on other ids are ignored.
        switch (id) {
            case android.R.id.closeButton : {
                SharedPreferences preferences = getPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                // Setting BANNER_VISIBILITY and calling refreshBanner lets the banner updater
                // re-evaluate what to show.
                editor.putBoolean("mobi.dorvaza.preferences.BANNER_VISIBILITY", true);
                editor.commit();
                refreshBanner();
                return;
            }

            case R.id.btn_banner : {
                ComponentName login = new ComponentName(this, LoginAgent.class);
                ResId command = new ResId(this, R.id.cmd_welcome_need_authorize);
                // Sends a login request with the welcome-authorize command, tied to currentUri.
                // The request code is System.currentTimeMillis() truncated to int, so each click
                // gets a different code.
                PendingRequest request = new PendingRequest(currentUri, login, command, null);
                PendingIntent intent = request.createPendingIntent(this, (int) System.currentTimeMillis());
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException ex) {
                    ex.printStackTrace();
                }
                return;
            }

            case R.id.btn_camera : {
                messageQueue.obtainMessage(65536).sendToTarget();
                return;
            }

            case R.id.btn_microphone : {
                // A tap while speaking only stops speech. A tap while silent opens the microphone
                // overlay. The flag is read before speak(null, null) clears it.
                boolean wasSpeaking = speaking;
                speak(null, null);
                if (!wasSpeaking) {
                    openMicOverlay();
                }
                return;
            }

            case R.id.btn_shortcuts : {
                messageQueue.obtainMessage(131072).sendToTarget();
                return;
            }

            case R.id.bubble_user_input : {
                // Opens manual input with empty text, using the latest response URI as the origin.
                PendingInput input = new PendingInput(currentUri, "");
                openManualInput(input);
                return;
            }

            case R.id.bubble_user : {
                // Re-opens manual input prefilled with the input stored on the tapped user bubble
                // by createUserBubble.
                PendingInput input = (PendingInput) view.getTag(R.id.tag_pending_input);
                openManualInput(input);
                return;
            }

            case R.id.bubble_user_warning_location : {
                PendingInput input = (PendingInput) view.getTag(R.id.tag_pending_input);
                // The stored location may be null if none was known when the bubble was created.
                Location location = (Location) view.getTag(R.id.tag_location);
                openLocationPicker(input, location);
                return;
            }
        }
    }

    @Override
    public void sendPendingIntent(PendingIntent response, Intent data) {
        // A cancelled PendingIntent is silently ignored.
        try {
            response.send(this, 0, data);
        } catch (PendingIntent.CanceledException ignore) {
        }
    }

    @Override
    public void submitRequest(PendingRequest request) {
        // Assumes the dispatcher connection is bound; asBinder is used without a check.
        DispatcherBinder coreBinder = coreConnection.asBinder();
        coreBinder.submitRequest(request);
    }

    private void submitText(CharSequence text) {
        PendingInput input = new PendingInput(currentUri, text);
        dispatchInput(input);
    }

    /**
     * Asks the dispatcher for the status of the input's origin. Status 96, the same value
     * addResponseView sets for modal responses, sends the input unchanged. Any other status first
     * passes the input through MacroStore.resolve.
     */
    final void dispatchInput(PendingInput input) {
        DispatcherBinder coreBinder = coreConnection.asBinder();
        int status = coreBinder.getStatus(input.getOrigin());
        if (status == 96) {
            coreBinder.submitInput(input);
        } else {
            input = macroManager.resolve(input);
            coreBinder.submitInput(input);
        }
    }

    /**
     * Keeps bubbles pinned with tag_push and trims older request runs after them. A run is a
     * sequence of consecutive bubbles with the same request tag, and a bubble with no tag always
     * starts a new run. Example: a push bubble at index 0 and 12 requests of two bubbles each at
     * indices 1 to 24. firstChild is 1. Scanning down from 24, the tenth run is reached at i=6, so
     * firstValid is 7. Six views are removed, which keeps the newest nine runs.
     */
    final void trimBubbles() {
        int firstChild = 0;
        for (int i = 0; i < bubblesLayout.getChildCount(); ++i) {
            View bubble = bubblesLayout.getChildAt(i);
            Object push = bubble.getTag(R.id.tag_push);
            if (push != null && push == Boolean.TRUE) {
                firstChild = i + 1;
            }
        }

        String current = null;
        int requests = 0;
        int firstValid = firstChild;
        // The scan stops above firstChild, so the first non-pinned bubble is never counted itself.
        for (int i = bubblesLayout.getChildCount() - 1; i > firstChild; i--) {
            View bubble = bubblesLayout.getChildAt(i);
            String request = (String) bubble.getTag(R.id.tag_request_tag);
            if (current == null || !current.equals(request)) {
                requests++;
                current = request;
            }
            if (requests >= 10) {
                firstValid = i + 1;
                break;
            }
        }

        for (int i = firstChild; i < firstValid; i++) {
            // Always removes at firstChild because each removal shifts the following children down
            // by one.
            bubblesLayout.removeViewAt(firstChild);
        }
    }

    /**
     * Walks from the newest bubble backwards, skipping pinned bubbles and removing manual-input
     * and other-request bubbles until it reaches a bubble tagged with the given request. That
     * request's bubbles and all older ones are kept. If no bubble matches, every unpinned bubble
     * is removed. Unpinned, non-manual bubbles are expected to carry a request tag.
     */
    final void removeBubblesForRequest(String tag) {
        for (int i = bubblesLayout.getChildCount() - 1; i >= 0; i--) {
            View bubble = bubblesLayout.getChildAt(i);
            if (bubble.getTag(R.id.tag_push) != null) {
                continue;
            } else if (bubble.getTag(R.id.tag_manual_input) != null) {
                bubblesLayout.removeViewAt(i);
            } else {
                String requestTag = (String) bubble.getTag(R.id.tag_request_tag);
                if (requestTag.equals(tag)) {
                    break;
                } else {
                    bubblesLayout.removeViewAt(i);
                }
            }
        }
    }

    /**
     * Checks only the last child, because addRequestBubbles appends the manual-input bubble at the
     * end.
     */
    private void removeManualInputBubble() {
        int count = bubblesLayout.getChildCount();
        if (count > 0) {
            View bubble = bubblesLayout.getChildAt(count - 1);
            if (bubble.getTag(R.id.tag_manual_input) != null) {
                bubblesLayout.removeView(bubble);
            }
        }
    }

    /**
     * Drops the stored location and hides the location warning on every existing user bubble, so
     * only the newest request can offer the picker. INVISIBLE keeps the warning's space in the
     * layout.
     */
    private void clearBubbleLocations() {
        for (int i = bubblesLayout.getChildCount() - 1; i >= 0; i--) {
            View bubble = bubblesLayout.getChildAt(i);
            View userBubble = bubble.findViewById(R.id.bubble_user);
            if (userBubble != null) {
                userBubble.setTag(R.id.tag_location, null);
                View userLocationWarning = bubble.findViewById(R.id.bubble_user_warning_location);
                if (userLocationWarning != null) {
                    userLocationWarning.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Unpacks a pair whose first value is the input (may be null) and whose second is the request
     * tag.
     */
    final void addRequestBubblesFromPair(Pair<PendingInput, String> pair) {
        addRequestBubbles(pair.first, pair.second);
    }

    /**
     * The order matters here. Old warnings and the manual-input bubble are removed, then userLast
     * and start are read before anything is added, so the scroll range covers only the new views.
     * A null input adds just a progress bubble. The manual-input bubble is appended last.
     */
    private void addRequestBubbles(PendingInput input, String tag) {
        clearBubbleLocations();
        removeManualInputBubble();

        boolean userLast = lastBubbleIsUser();
        int start = bubblesLayout.getChildCount();

        if (input != null) {
            createUserBubble(input, tag);
        }
        createProgressBubble(tag);
        addManualInputBubble();
        scrollToBubbles(start, bubblesLayout.getChildCount(), userLast);
    }

    private void createUserBubble(PendingInput pi, String tag) {
        // Request bubble
        View userLayout = getLayoutInflater().inflate(R.layout.bubble_user, bubblesLayout, false);
        // The request tag goes on the outer layout, where trimBubbles and removeBubblesForRequest
        // read it. The input goes on the inner bubble for clicks.
        userLayout.setTag(R.id.tag_request_tag, tag);

        View requestBubble = userLayout.findViewById(R.id.bubble_user);
        requestBubble.setTag(R.id.tag_pending_input, pi);
        requestBubble.setOnClickListener(this);

        Location lastLocation = LocationTracker.lastKnownLocation(this);
        // The warning appears when there is no last location, when it is not fresh, or when
        // location is disabled.
        boolean locationOld = (lastLocation == null) ||
                              !LocationChecks.isFresh(lastLocation) ||
                              !LocationChecks.isLocationEnabled(this);
        if (locationOld) {
            View locationWarning = userLayout.findViewById(R.id.bubble_user_warning_location);
            locationWarning.setTag(R.id.tag_pending_input, pi);
            locationWarning.setTag(R.id.tag_location, lastLocation);
            locationWarning.setVisibility(View.VISIBLE);
            locationWarning.setOnClickListener(this);
        }

        // With a macro name, the macro row shows it in quotes; without one, the row is hidden.
        String macroName = MacroStore.macroNameOf(pi);
        if (macroName != null) {
            TextView macroBubble = (TextView) userLayout.findViewById(R.id.bubble_user_macro_text);
            macroBubble.setText(String.format("\"%s\"", macroName));
        } else {
            View macroBubble = userLayout.findViewById(R.id.bubble_user_macro);
            macroBubble.setVisibility(View.GONE);
        }

        TextView textBubble = (TextView) userLayout.findViewById(R.id.bubble_user_text);
        // The input text is wrapped in double quotes: the text weather is shown as "weather".
        textBubble.setText(String.format("\"%s\"", pi.getText()));

        bubblesLayout.addView(userLayout);
    }

    private void createProgressBubble(String tag) {
        // This container is later cast to AlternativesView in removeResponseView and
        // addResponseView, so its layout root must be that type. The progress view stays inside it
        // until the first response arrives.
        ViewGroup progressAlternatives = (ViewGroup) getLayoutInflater().inflate(R.layout.bubble_container, bubblesLayout, false);
        progressAlternatives.setTag(R.id.tag_request_tag, tag);

        View progressSibling = getLayoutInflater().inflate(R.layout.bubble_progress, progressAlternatives, false);

        progressAlternatives.addView(progressSibling);

        bubblesLayout.addView(progressAlternatives);
    }

    private void addManualInputBubble() {
        View layout = getLayoutInflater().inflate(R.layout.bubble_manual_input, bubblesLayout, false);
        // The tag lets removeManualInputBubble and removeBubblesForRequest recognise this bubble.
        layout.setTag(R.id.tag_manual_input, Boolean.TRUE);

        View manualBubble = layout.findViewById(R.id.bubble_user_input);
        manualBubble.setOnClickListener(this);

        bubblesLayout.addView(layout);
    }

    /**
     * Marks children in the range from start (inclusive) to end (exclusive) as the newest range in
     * the layout. The scroll message 48 carries start in arg1, and any pending one is removed
     * first, so only one is queued at a time.
     */
    private void scrollToBubbles(int start, int end, boolean userLast) {
        bubblesLayout.setRange(start, end);
        if (userLast) {
            // Replace any pending scroll request
            uiHandler.removeMessages(48);
            uiHandler.obtainMessage(48, start, 0).sendToTarget();
        }
    }

    /**
     * Returns false for an empty layout. Otherwise it returns true unless the last child is a
     * pinned bubble.
     */
    private boolean lastBubbleIsUser() {
        int count = bubblesLayout.getChildCount();
        if (count == 0) { return false; }
        View bubble = bubblesLayout.getChildAt(count - 1);
        Object pushTag = bubble.getTag(R.id.tag_push);
        return pushTag == null || pushTag == Boolean.FALSE;
    }

    /**
     * Builds the view for the response and posts message 2048 to uiHandler with the same Pair of
     * URI and view that replaceResponse accepts.
     */
    final void resolveResponse(Pair<Uri, Response> pair) {
        ResponseView responseView = ResponseView.create(this, pair.second);
        responseView.setListener(this);
        Uri responseName = pair.first;
        Message result = Message.obtain(uiHandler,
                2048,
                Pair.create(responseName, responseView));
        result.sendToTarget();
    }

    /**
     * Removes any existing view with the same name, then adds the new one. A null view means
     * removal only; if that empties the container, removeResponseView puts a progress bubble back.
     */
    final void replaceResponse(Pair<Uri, ResponseView> pair) {
        removeResponseView(pair.first);
        ResponseView response = pair.second;
        if (response != null) {
            addResponseView(response);
        }
    }

    final void removeResponseView(Uri name) {
        Logger.log("Removing response %s", UriUtils.toStringOrNull(name));
        // AppUris splits the response name into a request tag, which finds the container, and a
        // response tag, which finds the child inside it.
        String reqTag = AppUris.requestTag(name);
        String respTag = AppUris.responseTag(name);
        AlternativesView alternatives = (AlternativesView)
                findChildByTag(bubblesLayout, R.id.tag_request_tag, reqTag);
        if (alternatives != null) {
            View child = findChildByTag(alternatives, R.id.tag_response_tag, respTag);
            if (child != null) {
                alternatives.removeView(child);
            }
            // An emptied container gets a progress bubble again, so the request still shows that
            // it is waiting.
            if (alternatives.getChildCount() == 0) {
                View progressSibling = getLayoutInflater().inflate(R.layout.bubble_progress, alternatives, false);
                alternatives.addView(progressSibling);
            }
        }
    }

    /**
     * A response whose request container no longer exists, for example after trimming, is logged
     * and dropped.
     */
    private void addResponseView(ResponseView response) {
        Logger.log("Adding response %s", UriUtils.toStringOrNull(response.getUri()));
        Uri name = response.getUri();
        String reqTag = AppUris.requestTag(name);
        String respTag = AppUris.responseTag(name);
        AlternativesView alternatives = (AlternativesView)
                findChildByTag(bubblesLayout, R.id.tag_request_tag, reqTag);
        if (alternatives == null) {
            Logger.log("There is no request for response %s. Ignoring",
                    UriUtils.toStringOrNull(name));
            // Ignore
        } else {
            View progressSibling = alternatives.findViewById(R.id.bubble_progress);
            if (progressSibling != null) {
                alternatives.removeView(progressSibling);
            }
            View responseLayout = response.createView(context, alternatives);
            responseLayout.setTag(R.id.tag_response_tag, respTag);
            boolean updateIcons = false;
            // The count is taken after the progress bubble is removed and before the new view is
            // added. A count of zero therefore means this is the request's first response.
            // Example: for two alternatives, only the first is spoken and updates questionUri.
            if (alternatives.getChildCount() == 0) {
                updateIcons = true;
            }
            alternatives.addView(responseLayout);
            if (TypeFlags.isModal(response.getSource())) {
                Logger.log("Response %s is modal", UriUtils.toStringOrNull(name));
            }
            if (TypeFlags.isQuestion(response.getSource())) {
                Logger.log("Response %s is question", UriUtils.toStringOrNull(name));
            }
            if (updateIcons) {
                // The first response of a request is spoken
                questionUri = TypeFlags.isQuestion(response.getSource()) ? name : null;
                CharSequence text = response.getText();
                speak(text, name.toString());
                // A first response with no text deactivates the Bluetooth headset.
                if (text == null) {
                    bluetoothManager.deactivateHeadset();
                }
            }
            // A modal response forces status 96, the red icon. Otherwise the dispatcher's status
            // for this response is shown. currentUri then follows every added response.
            if (TypeFlags.isModal(response.getSource())) {
                setShortcutsIcon(96);
            } else {
                DispatcherBinder coreBinder = coreConnection.asBinder();
                int status = coreBinder.getStatus(name);
                setShortcutsIcon(status);
            }
            currentUri = name;
        }
    }

    /**
     * Searches from the last child backwards and returns the newest child whose tag equals the
     * value. A null value never matches.
     */
    private View findChildByTag(ViewGroup group, int tagId, Object value) {
        int count = group.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            Object requestTag = child.getTag(tagId);
            if (requestTag != null && requestTag.equals(value)) {
                return child;
            }
        }
        return null;
    }

    final void openShortcuts() {
        // Both settings extras use the same result: whether the voice license is purchased.
        License speechLicense = LicenseManager.getInstance(this).getLicenseForPackage("mobi.dorvaza.tts.VOICE");
        boolean speechEnabled = LicenseStatus.isPurchased(speechLicense);
        Intent intent = new Intent(this, ShortcutsActivity.class);
        intent.putExtra("mobi.dorvaza.intent.extra.SHOW_SPEECH_SETTINGS", speechEnabled);
        intent.putExtra("mobi.dorvaza.intent.extra.SHOW_HANDSFREE_SETTINGS", speechEnabled);
        intent.setData(currentUri);
        startActivity(intent);
    }

    final void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setData(currentUri);
        // Passes the dispatcher's session and currentUri to the camera activity.
        intent.putExtra("mobi.dorvaza.intent.extra.SESSION", coreConnection.asBinder().getSession());
        startActivity(intent);
    }

    final void openManualInput(PendingInput pi) {
        Intent intent = new Intent(this, ManualInputActivity.class)
                            .putExtra("mobi.dorvaza.intent.extra.PENDING_INPUT", pi);
        startActivity(intent);
    }

    private void openLocationPicker(PendingInput pi, Location location) {
        // Started for a result. On RESULT_OK, onActivityResult dispatches the input the picker
        // returns.
        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("mobi.dorvaza.intent.extra.PENDING_INPUT", pi);
        intent.putExtra("mobi.dorvaza.intent.extra.LOCATION", location);
        startActivityForResult(intent, REQUCODE_LOCATION_PICKER);
    }

    final void openMicOverlay() {
        Rect bounds = new Rect();
        computeMicBounds(bounds);

        // The overlay language is the dispatcher's locale for currentUri, converted to a language
        // tag, or null if the dispatcher has none.
        Locale locale = coreConnection.asBinder().getLocale(currentUri);
        String localeName = locale != null ? LocaleUtils.toTag(locale) : null;

        Intent intent = new Intent(this, MicOverlayActivity.class);
        intent.putExtra("mobi.dorvaza.intent.extra.LANGUAGE", localeName);
        intent.putExtra("mobi.dorvaza.intent.extra.FINISH_ON_PAUSE", false);
        intent.setSourceBounds(bounds);
        startActivity(intent);
    }

    /**
     * Starts from the microphone button's on-screen rect and shifts it by a density-dependent
     * offset. Medium and extra-high density use fixed pixel offsets. Other densities scale 1dp and
     * 9dp and truncate the result: at density 1.5 the offset is (1, 13), because 13.5 becomes 13.
     */
    private void computeMicBounds(Rect bounds) {
        this.microphoneButton.getGlobalVisibleRect(bounds);

        // Check the density and fix the rect
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM :
                bounds.offset(1, 10);
                break;

            case DisplayMetrics.DENSITY_XHIGH :
                bounds.offset(1, 20);
                break;

            default:
                bounds.offset((int) (1.0f * metrics.density), (int) (9.0f * metrics.density));
                break;
        }
    }

    final void setShortcutsIcon(int status) {
        // Nothing is reloaded when the status has not changed. Statuses 16 and 32 show the green
        // icon, 96 the red icon, and any other value the default icon. An animated drawable is
        // started after it is set.
        if (status != shortcutsIconState) {
            shortcutsIconState = status;
            int iconId;
            switch (status) {
                case 16 :
                case 32 :
                    iconId = R.drawable.ic_ab_shortcuts_green;
                    break;
                case 96 :
                    iconId = R.drawable.ic_ab_shortcuts_red;
                    break;
                default :
                    iconId = R.drawable.ic_ab_shortcuts;
                    break;
            }
            Drawable drawable = getResources().getDrawable(iconId);
            this.shortcutsButton.setImageDrawable(drawable);
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    /**
     * Uses the same preferences file that onCreate writes HANDSFREE to and that speak reads SPEECH
     * from.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("mobi.dorvaza.preferences", MODE_PRIVATE);
    }

    final boolean getBooleanPreference(String key, boolean defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public void onScoConnected() {
    }

    @Override
    public void onScoDisconnected() {
        speak(null, null);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case REQUCODE_PURCHASE : {
                switch (result) {
                    case Activity.RESULT_OK : {
                        ComponentName provider = new ComponentName(this, MonetizationAgent.class);
                        ResId status = new ResId(this, R.id.cmd_purchase_successful);
                        PendingRequest onPurchase = new PendingRequest(currentUri, provider, status, null);
                        DispatcherBinder coreBinder = coreConnection.asBinder();
                        coreBinder.submitRequest(onPurchase);
                        enableVoiceCommandComponent();
                        break;
                    }

                    case Activity.RESULT_CANCELED : {
                        ComponentName provider = new ComponentName(this, MonetizationAgent.class);
                        ResId status = new ResId(this, R.id.cmd_purchase_failed);
                        PendingRequest onPurchase = new PendingRequest(currentUri, provider, status, null);
                        DispatcherBinder coreBinder = coreConnection.asBinder();
                        coreBinder.submitRequest(onPurchase);
                        disableVoiceCommandComponent();
                        break;
                    }
                }
                break;
            }

            case REQUCODE_LOCATION_PICKER : {
                switch (result) {
                    case Activity.RESULT_OK : {
                        PendingInput input = data.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_INPUT");
                        dispatchInput(input);
                        break;
                    }
                }
                break;
            }

            case REQUCODE_CAMERA : {
                switch (result) {
                    case Activity.RESULT_CANCELED : {
                        cameraButton.setEnabled(true);
                        break;
                    }
                }
                break;
            }

            case REQUCODE_INTENT : {
                activityResultReceiver.sendResult(result, data);
                break;
            }

            default : {
                // IGNORE
                break;
            }
        }
    }

    private void enableVoiceCommandComponent() {
        // Registers the media button again and enables the voice-command overlay component.
        // DONT_KILL_APP keeps the running process alive during the change.
        HandsFreeReceiver.registerMediaButton(this);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, "mobi.dorvaza.appwidget.MicOverlayActivityWithVoiceCommand"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void disableVoiceCommandComponent() {
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, "mobi.dorvaza.appwidget.MicOverlayActivityWithVoiceCommand"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * runOnUiThread runs the updater at once when called on the main thread and posts it
     * otherwise.
     */
    private void showBannerLicense(View banner, TextView bannerText) {
        License voiceLicense = LicenseManager.getInstance(this).getLicenseForPackage("mobi.dorvaza.tts.VOICE");
        runOnUiThread(new BannerUpdater(this, voiceLicense, banner, bannerText));
    }
}
