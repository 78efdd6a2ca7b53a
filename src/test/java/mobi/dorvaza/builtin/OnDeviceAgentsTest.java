/*
 * Sends inputs through DispatcherClient to the real DispatcherBinder, and checks the on-device
 * agents' replies by their text or by their RemoteViews layout. Every reply carries a uri. Giving
 * that uri as the origin of the next input continues from that reply, as "plus 5" does after a
 * sum, while binder.getUri() starts afresh. responses collects every reply in order, and
 * client.await is given the count to wait for. Tests therefore note responses.size() before an
 * action that sends several replies, such as a progress bar followed by a bubble.
 */
package mobi.dorvaza.builtin;

import static mobi.dorvaza.core.DispatcherClient.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViews;

import java.io.FileOutputStream;
import java.util.List;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.calculator.CalculatorAgent;
import mobi.dorvaza.builtin.camera.CameraActivity;
import mobi.dorvaza.builtin.camera.CameraAgent;
import mobi.dorvaza.builtin.camera.ShareImageReceiver;
import mobi.dorvaza.builtin.macro.MacroAgent;
import mobi.dorvaza.builtin.macro.MacroEditActivity;
import mobi.dorvaza.builtin.macro.MacroStore;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherClient;
import mobi.dorvaza.recognition.RecognitionAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.welcome.RateActivity;
import mobi.dorvaza.welcome.RateReceiver;
import mobi.dorvaza.welcome.WelcomeDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The agents that answer on the device, each through the dispatcher as the conversation uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDeviceAgentsTest {
	private final DispatcherClient client = new DispatcherClient();
	/**
	 * Every reply from the dispatcher lands here in order. Its size just before an action marks
	 * where that action's replies begin.
	 */
	private final List<Response> responses = client.responses;
	private final Application app = client.app;
	private final DispatcherBinder binder = client.binder;

	private static int layoutOf(Object views) {
		// Unwraps an Utterance to its shown value before reading the layout id, so plain
		// RemoteViews and utterances both work; any other value fails the cast.
		return ((RemoteViews) (views instanceof Utterance ? ((Utterance) views).getValue() : views)).getLayoutId();
	}

	@Test
	public void calculatorWorksOutExpressionsAndGoesOnFromTheResult() {
		final Response sum = client.say(binder.getUri(), "what is 2 plus 3");
		// The component names the agent that answered.
		assertEquals(new ComponentName(app, CalculatorAgent.class), sum.getComponent());
		assertEquals("5", text(sum));
		// Said at the sum's uri, "plus 5" builds on the earlier 5 and gives 10.
		assertEquals("10", text(client.say(sum.getUri(), "plus 5")));
		assertEquals("9", text(client.say(binder.getUri(), "square root of 81")));
		assertEquals("1024", text(client.say(binder.getUri(), "2 to the power of 10")));
		// 20 percent of 50 is 0.2 × 50 = 10.
		assertEquals("10", text(client.say(binder.getUri(), "20 percent of 50")));
		// JEP knows no cot: it is given one
		assertEquals("0.64", text(client.say(binder.getUri(), "cotangent of 1")));
	}

	@Test
	public void aMacroIsMadeStepByStepConfirmedAndThenStandsForItsInput() {
		// no name yet: the agent asks for it, then for what the macro does
		final Response askName = client.say(binder.getUri(), "create a macro");
		assertEquals(app.getString(R.string.bubble_macro_new_command), text(askName));
		// Answered at the question's uri, "home" becomes the macro's name.
		final Response askInput = client.say(askName.getUri(), "home");
		assertEquals(app.getString(R.string.bubble_macro_new_input), text(askInput));

		// a progress bar, then the bubble once the dispatcher has found the input's agent
		final int before = responses.size();
		// Submitted rather than said, because two replies follow: a progress bar, then the bubble,
		// which await(before + 2) returns.
		binder.submitInput(new PendingInput(askInput.getUri(), "what time is it"));
		final Response bubble = client.await(before + 2);
		assertEquals(app.getString(R.string.bubble_macro_speech, "home", "what time is it"), text(bubble));

		// the bubble's input is edited on its own screen, which hands both parts back to the agent
		final MacroEditActivity editor = Robolectric.buildActivity(MacroEditActivity.class,
				new Intent("mobi.dorvaza.intent.action.MACRO_INPUT", bubble.getUri()).setClass(app, MacroEditActivity.class)
						.putExtra("mobi.dorvaza.intent.extra.SESSION", binder.getSession())
						.putExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND", "home")
						.putExtra("mobi.dorvaza.intent.extra.MACRO_INPUT", "what time is it")).create().get();
		((EditText) editor.findViewById(R.id.text)).setText("what's the date");
		// Skips the services the click started until it reaches the one with the MACRO action.
		// That service is then run by hand, because Robolectric only records started services and
		// does not run them.
		editor.findViewById(R.id.btn_ok).performClick();
		Intent start;
		do {
			start = shadowOf(editor).getNextStartedService();
		} while (!"mobi.dorvaza.intent.action.MACRO".equals(start.getAction()));
		// Delivers the intent with flags 0 and start id 1.
		Robolectric.buildService(MacroAgent.class, start).create().startCommand(0, 1);
		// The edit adds two more replies, so the fourth reply since before is the redrawn bubble.
		final Response edited = client.await(before + 4);
		assertEquals(app.getString(R.string.bubble_macro_speech, "home", "what's the date"), text(edited));

		// "yes" at the edited bubble's uri approves the macro and saves it.
		assertEquals(app.getString(R.string.bubble_macro_approve, "home"), text(client.say(edited.getUri(), "yes")));
		// Looking up "Home" finds the macro saved as "home". The input's text is replaced by the
		// macro's input, while macroNameOf keeps the name as it was said.
		final PendingInput resolved = MacroStore.open(app).resolve(new PendingInput(binder.getUri(), "Home"));
		assertEquals("what's the date", resolved.getText());
		assertEquals("Home", MacroStore.macroNameOf(resolved));

		assertEquals(app.getString(R.string.bubble_macro_delete, "home"), text(client.say(binder.getUri(), "delete macro home")));
		// Deleting a second time finds nothing, because the first delete removed the macro.
		assertEquals(app.getString(R.string.bubble_macro_not_found), text(client.say(binder.getUri(), "delete macro home")));
	}

	@Test
	public void theMacroBubblesButtonsNameOrSaveItAndItGoesOnFromTheResult() {
		// Each call makes a new macro bubble. Cancel names "more" in its reply, and approve saves
		// the macro.
		assertEquals(app.getString(R.string.bubble_macro_cancel, "more"), text(client.request(macroBubble().createPendingRequest(R.id.cmd_cancel, R.id.cmd_cancel))));
		assertEquals(app.getString(R.string.bubble_macro_approve, "more"), text(client.request(macroBubble().createPendingRequest(R.id.cmd_approve, R.id.cmd_approve))));
		// Resolved at the uri of a fresh result, so "plus 5" continues from it: 4 × 5 = 20, then
		// 20 + 5 = 25.
		final PendingInput more = MacroStore.open(app).resolve(new PendingInput(client.say(binder.getUri(), "what is 4 times 5").getUri(), "more"));
		assertEquals("25", text(client.say(more.getOrigin(), more.getText())));
	}

	/** The bubble of a macro "more" for "plus 5", after its progress bar. */
	private Response macroBubble() {
		final int before = responses.size();
		// Name and input arrive in one sentence; await(before + 2) skips the progress bar.
		binder.submitInput(new PendingInput(binder.getUri(), "when I say more do plus 5"));
		return client.await(before + 2);
	}

	@Test
	public void aMacroAskBackCanBeCancelled() {
		final Response askName = client.say(binder.getUri(), "create a macro");
		// "never mind" at the name question cancels before any macro exists.
		assertEquals(app.getString(R.string.bubble_macro_cancel_empty), text(client.say(askName.getUri(), "never mind")));
	}

	@Test
	public void aboutShowsTheCreatorsAndTheDownloadLinkAsAQrCode() {
		final Response download = client.say(binder.getUri(), "where can I download the app");
		// Each question gets its own layout, and the second is asked at the first reply's uri.
		assertEquals(R.layout.bubble_about_qr, layoutOf(download.getValue()));
		assertEquals(R.layout.bubble_about, layoutOf(client.say(download.getUri(), "who made you").getValue()));
	}

	@Test
	public void tutorialListsTheExamplesOfEachAgentThatHasThem() {
		final int before = responses.size();
		client.say(binder.getUri(), "what can you do");
		// one bubble for each agent with examples: this issue has five
		assertTrue(responses.size() - before >= 5);
		// The first of the new replies uses the vertical list layout.
		assertEquals(R.layout.bubble_vertical_out, layoutOf(responses.get(before).getValue()));
	}

	@Test
	public void welcomeOffersTheRatingThenTriviaOnceTheUserRated() {
		// with a Google account on the device the sign-in welcome (LoginReceiver) stands aside
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		// A welcome dispatch sends one reply, which awaitRepliesAfter returns.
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
				// The extras are those RateChangeReceiver reads: rating 2, the session and the
				// bubble's uri.
				app.sendBroadcast(new Intent("mobi.dorvaza.builtin.rate.ACTION_CHANGE_RATE")
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_RATE", 2)
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_SESSION", binder.getSession())
						.putExtra("mobi.dorvaza.builtin.rate.EXTRA_URI", rate.getUri()));
			}
		});
		// The same uri means the bubble is replaced in place, not added.
		assertEquals(rate.getUri(), redrawn.getUri());

		// two stars: the rate button opens the feedback screen, and the prompt is not shown again
		final Response thanks = client.request(redrawn.createPendingRequest("mobi.dorvaza.intent.action.BUBBLE_CLICK", R.id.cmd_approve, 0));
		assertEquals(app.getString(R.string.rate_thnx_dont_bother), text(thanks));
		// The feedback screen is RateActivity, started through the application.
		assertEquals(RateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The flag is stored under RateReceiver.DONT_BOTHER, and the next welcome dispatch below
		// shows trivia instead of the rating.
		assertTrue(app.getSharedPreferences(RateReceiver.PREFS_NAME, 0).getBoolean(RateReceiver.DONT_BOTHER, false));

		final Response trivia = awaitRepliesAfter(new Runnable() {
			@Override
			public void run() {
				new WelcomeDispatcher(app, binder.getSession()).dispatch(binder.getUri());
			}
		});
		assertEquals(R.layout.bubble_trivia, layoutOf(trivia.getValue()));
	}

	/**
	 * Notes the reply count, runs the action and waits for one more reply, which it returns. If
	 * the action sends several replies, the first of them is returned.
	 */
	private Response awaitRepliesAfter(Runnable action) {
		final int before = responses.size();
		action.run();
		return client.await(before + 1);
	}

	@Test
	public void gpsIsTurnedOnAndOffByVoice() {
		// GPS stays on in the shadow location manager for the whole test, so turning it off cannot
		// take effect and turning it on finds it already on.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// the system still has it on: the reply leads to the settings
		assertEquals(R.layout.bubble_navigation_gps, layoutOf(client.say(binder.getUri(), "turn off the GPS").getValue()));
		assertEquals(app.getString(R.string.bubble_navigation_gps_enabled), text(client.say(binder.getUri(), "turn on GPS")));
		// A repeated turn-on gets a different reply from the first one: "already enabled" instead
		// of "enabled".
		assertEquals(app.getString(R.string.bubble_navigation_gps_enabled_already), text(client.say(binder.getUri(), "switch the gps on")));
	}

	@Test
	public void recognitionHelpAnswersTheBubbleClick() {
		// A bubble-click request for RecognitionAgent at the binder's uri, with no extra.
		final Response help = client.request(new PendingRequest.Builder("mobi.dorvaza.intent.action.BUBBLE_CLICK", app, RecognitionAgent.class).build(binder.getUri()));
		assertTrue(help.getValue() instanceof Bubble);
	}

	/**
	 * Creates, without resuming, a CameraActivity asked for an image capture with the binder's uri
	 * and session.
	 */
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
		// The activity asks the camera for a picture at the EXTRA_OUTPUT uri. The test writes a
		// 64×48 PNG there itself, as the camera would.
		final Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		final Uri picture = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		final FileOutputStream out = new FileOutputStream(picture.getPath());
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		// await(2) counts from an empty list; nothing was sent earlier in this test. The single
		// response holds both the image and its share options.
		final Object[] shown = client.await(2).getValue();
		assertEquals(R.layout.bubble_image, layoutOf(shown[0]));
		assertEquals(R.layout.bubble_vertical_out, layoutOf(shown[1]));

		// a capture the user cancelled sends nothing
		final CameraActivity cancelled = launchCamera();
		// A cancelled capture finishes the activity and adds no reply, so the count stays at 2.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertEquals(2, responses.size());

		// sharing lists each app of the device that takes the picture
		final ComponentName messages = new ComponentName("com.android.messaging", "com.android.messaging.Share");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, new IntentFilter(Intent.ACTION_SEND, "image/*"));
		final Response share = client.request(new PendingRequest.Builder(Intent.ACTION_SEND, app, CameraAgent.class).setExtra(picture).build(binder.getUri()));
		// The RemoteViews are applied so the rows in their list can be counted.
		assertEquals(1, ((ViewGroup) ((RemoteViews) share.getValue()).apply(app, null).findViewById(android.R.id.list)).getChildCount());
	}

	@Test
	public void aCameraScreenRecreatedWhileTheCameraIsOpenTakesThatPicture() throws Exception {
		final ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE, binder.getUri()).setClass(app, CameraActivity.class)
						.putExtra("mobi.dorvaza.intent.extra.SESSION", binder.getSession())).setup();
		final Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		// Recreating the activity while the capture is out must not start a second capture. The
		// new instance still takes the result written to the first output uri.
		camera.recreate();
		assertNull(shadowOf(camera.get()).getNextStartedActivityForResult());
		final FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, null);
		final Object[] shown = client.await(2).getValue();
		assertEquals(R.layout.bubble_image, layoutOf(shown[0]));
	}
}
