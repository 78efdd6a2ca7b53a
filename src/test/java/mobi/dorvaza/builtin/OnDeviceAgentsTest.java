package mobi.dorvaza.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RemoteViews;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.calculator.CalculatorAgent;
import mobi.dorvaza.builtin.camera.CameraActivity;
import mobi.dorvaza.builtin.camera.ShareImageReceiver;
import mobi.dorvaza.builtin.macro.MacroAgent;
import mobi.dorvaza.builtin.macro.MacroEditActivity;
import mobi.dorvaza.builtin.macro.MacroStore;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherCallback;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.recognition.RecognitionAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.welcome.RateActivity;
import mobi.dorvaza.welcome.RateReceiver;
import mobi.dorvaza.welcome.WelcomeDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agents that answer on the device, each through the dispatcher as the conversation uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDeviceAgentsTest implements DispatcherCallback {
	private final List<Response> responses = Collections.synchronizedList(new ArrayList<Response>());
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindTheDispatcher() {
		app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent(null, AppUris.buildUri(app.getPackageName(), Locale.US)).setClass(app, DispatcherService.class);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DispatcherBinder) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		binder.attachListener(this);
	}

	@Override
	public void onResponse(Uri responseUri, Response response) {
		responses.add(response);
	}

	@Override
	public void onRequest(PendingRequest request, String requestTag) {
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
	}

	/** Waits until there are count replies in all (agents may answer from a thread) and gives the last. */
	private Response awaitReplies(int count) {
		for (int i = 0; i < 500 && responses.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (responses.size() < count) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (responses.size() < count) {
			fail("no reply after " + responses.size());
		}
		return responses.get(responses.size() - 1);
	}

	private Response say(Uri origin, String text) {
		final int before = responses.size();
		binder.submitInput(new PendingInput(origin, text));
		return awaitReplies(before + 1);
	}

	private Response request(PendingRequest request) {
		final int before = responses.size();
		binder.submitRequest(request);
		return awaitReplies(before + 1);
	}

	private static String spoken(Response response) {
		final Object value = response.getValue();
		return String.valueOf(value instanceof Utterance ? ((Utterance) value).getText() : value);
	}

	private static int layoutOf(Object views) {
		return ((RemoteViews) (views instanceof Utterance ? ((Utterance) views).getValue() : views)).getLayoutId();
	}

	@Test
	public void calculatorWorksOutExpressionsAndGoesOnFromTheResult() {
		final Response sum = say(binder.getUri(), "what is 2 plus 3");
		assertEquals(new ComponentName(app, CalculatorAgent.class), sum.getComponent());
		assertEquals("5", spoken(sum));
		assertEquals("10", spoken(say(sum.getUri(), "plus 5")));
		assertEquals("9", spoken(say(binder.getUri(), "square root of 81")));
		assertEquals("1024", spoken(say(binder.getUri(), "2 to the power of 10")));
		assertEquals("10", spoken(say(binder.getUri(), "20 percent of 50")));
		// JEP knows no cot: it is given one
		assertEquals("0.64", spoken(say(binder.getUri(), "cotangent of 1")));
	}

	@Test
	public void aMacroIsMadeStepByStepConfirmedAndThenStandsForItsInput() {
		// no name yet: the agent asks for it, then for what the macro does
		final Response askName = say(binder.getUri(), "create a macro");
		assertEquals(app.getString(R.string.bubble_macro_new_command), spoken(askName));
		final Response askInput = say(askName.getUri(), "home");
		assertEquals(app.getString(R.string.bubble_macro_new_input), spoken(askInput));

		// a progress bar, then the bubble once the dispatcher has found the input's agent
		final int before = responses.size();
		binder.submitInput(new PendingInput(askInput.getUri(), "what time is it"));
		final Response bubble = awaitReplies(before + 2);
		assertEquals(app.getString(R.string.bubble_macro_speech, "home", "what time is it"), spoken(bubble));

		// the bubble's input is edited on its own screen, which hands both parts back to the agent
		final MacroEditActivity editor = Robolectric.buildActivity(MacroEditActivity.class,
				new Intent("mobi.dorvaza.intent.action.MACRO_INPUT", bubble.getUri()).setClass(app, MacroEditActivity.class)
						.putExtra("mobi.dorvaza.intent.extra.SESSION", binder.getSession())
						.putExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND", "home")
						.putExtra("mobi.dorvaza.intent.extra.MACRO_INPUT", "what time is it")).create().get();
		((EditText) editor.findViewById(R.id.text)).setText("what's the date");
		editor.findViewById(R.id.btn_ok).performClick();
		Intent start;
		do {
			start = shadowOf(editor).getNextStartedService();
		} while (!"mobi.dorvaza.intent.action.MACRO".equals(start.getAction()));
		Robolectric.buildService(MacroAgent.class, start).create().startCommand(0, 1);
		final Response edited = awaitReplies(before + 4);
		assertEquals(app.getString(R.string.bubble_macro_speech, "home", "what's the date"), spoken(edited));

		assertEquals(app.getString(R.string.bubble_macro_approve, "home"), spoken(say(edited.getUri(), "yes")));
		final PendingInput resolved = MacroStore.open(app).resolve(new PendingInput(binder.getUri(), "Home"));
		assertEquals("what's the date", resolved.getText());
		assertEquals("Home", MacroStore.macroNameOf(resolved));

		assertEquals(app.getString(R.string.bubble_macro_delete, "home"), spoken(say(binder.getUri(), "delete macro home")));
		assertEquals(app.getString(R.string.bubble_macro_not_found), spoken(say(binder.getUri(), "delete macro home")));
	}

	@Test
	public void aMacroAskBackCanBeCancelled() {
		final Response askName = say(binder.getUri(), "create a macro");
		assertEquals(app.getString(R.string.bubble_macro_cancel_empty), spoken(say(askName.getUri(), "never mind")));
	}

	@Test
	public void aboutShowsTheCreatorsAndTheDownloadLinkAsAQrCode() {
		final Response download = say(binder.getUri(), "where can I download the app");
		assertEquals(R.layout.bubble_about_qr, layoutOf(download.getValue()));
		assertEquals(R.layout.bubble_about, layoutOf(say(download.getUri(), "who made you").getValue()));
	}

	@Test
	public void tutorialListsTheExamplesOfEachAgentThatHasThem() {
		final int before = responses.size();
		say(binder.getUri(), "what can you do");
		// one bubble for each agent with examples: this issue has five
		assertTrue(responses.size() - before >= 5);
		assertEquals(R.layout.bubble_vertical_out, layoutOf(responses.get(before).getValue()));
	}

	@Test
	public void welcomeOffersTheRatingThenTriviaOnceTheUserRated() {
		// with a Google account on the device the sign-in welcome (LoginReceiver) stands aside
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		final Response rate = awaitRepliesAfter(new Runnable() {
			@Override
			public void run() {
				new WelcomeDispatcher(app, binder.getSession()).dispatch(binder.getUri());
			}
		});
		assertEquals(R.layout.bubble_market_rate, layoutOf(rate.getValue()));

		// a tap on the second star redraws the bubble in place
		final Response redrawn = awaitRepliesAfter(new Runnable() {
			@Override
			public void run() {
				app.sendBroadcast(new Intent("mobi.dorvaza.builtin.rate.ACTION_CHANGE_RATE")
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_RATE", 2)
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_SESSION", binder.getSession())
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_URI", rate.getUri()));
			}
		});
		assertEquals(rate.getUri(), redrawn.getUri());

		// two stars: the rate button opens the feedback screen, and the prompt is not shown again
		final Response thanks = request(redrawn.createPendingRequest("mobi.dorvaza.intent.action.BUBBLE_CLICK", R.id.cmd_approve, 0));
		assertEquals(app.getString(R.string.rate_thnx_dont_bother), spoken(thanks));
		assertEquals(RateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.getSharedPreferences(RateReceiver.PREFS_NAME, 0).getBoolean(RateReceiver.DONT_BOTHER, false));

		final Response trivia = awaitRepliesAfter(new Runnable() {
			@Override
			public void run() {
				new WelcomeDispatcher(app, binder.getSession()).dispatch(binder.getUri());
			}
		});
		assertEquals(R.layout.bubble_trivia, layoutOf(trivia.getValue()));
	}

	private Response awaitRepliesAfter(Runnable action) {
		final int before = responses.size();
		action.run();
		return awaitReplies(before + 1);
	}

	@Test
	public void gpsIsTurnedOnAndOffByVoice() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// the system still has it on: the reply leads to the settings
		assertEquals(R.layout.bubble_navigation_gps, layoutOf(say(binder.getUri(), "turn off the GPS").getValue()));
		assertEquals(app.getString(R.string.bubble_navigation_gps_enabled), spoken(say(binder.getUri(), "turn on GPS")));
		assertEquals(app.getString(R.string.bubble_navigation_gps_enabled_already), spoken(say(binder.getUri(), "switch the gps on")));
	}

	@Test
	public void recognitionHelpAnswersTheBubbleClick() {
		final Response help = request(new PendingRequest.Builder("mobi.dorvaza.intent.action.BUBBLE_CLICK", app, RecognitionAgent.class).build(binder.getUri()));
		assertTrue(help.getValue() instanceof Bubble);
	}

	private CameraActivity launchCamera() {
		final Intent launch = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, binder.getUri()).setClass(app, CameraActivity.class)
				.putExtra("mobi.dorvaza.intent.extra.SESSION", binder.getSession());
		return Robolectric.buildActivity(CameraActivity.class, launch).create().get();
	}

	@Test
	public void aPictureFromTheCameraIsShownWithWaysToShareIt() throws Exception {
		// Robolectric matches manifest receivers by action alone, so the image/* one is given its type here
		app.registerReceiver(new ShareImageReceiver(), new IntentFilter(Intent.ACTION_SEND, "image/*"));
		final CameraActivity camera = launchCamera();
		final Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		final Uri picture = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		final FileOutputStream out = new FileOutputStream(picture.getPath());
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		final Object[] shown = awaitReplies(2).getValue();
		assertEquals(R.layout.bubble_image, layoutOf(shown[0]));
		assertEquals(R.layout.bubble_vertical_out, layoutOf(shown[1]));

		// a capture the user cancelled sends nothing
		final CameraActivity cancelled = launchCamera();
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertEquals(2, responses.size());
	}
}
