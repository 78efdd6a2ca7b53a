/*
 * Drives the conversation screen through the test Host. Each test launches the screen, acts on its
 * views, lets the Host settle posted work and then reads the bubbles back as text. The tests cover
 * typed and shortcut queries, the recognition help link, location updates across stop and resume,
 * configuration changes reaching the application, and the spacing and measuring of
 * SpaciousLinearLayout. openTypeBubble and texts are the steps the tests share.
 */
package mobi.dorvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.location.LocationService;
import mobi.dorvaza.host.Host;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.view.SpaciousLinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own Host and nothing
	 * carries over between tests.
	 */
	private final Host host = new Host();
	private ConversationActivity conversation;

	@Before
	public void launch() {
		// Runs before each test, so every test starts from a freshly launched conversation.
		conversation = (ConversationActivity) host.launch();
	}

	/**
	 * The last bubble holds the user-input button. Clicking it and settling leaves the typing
	 * screen on top, and that screen is returned.
	 */
	private Activity openTypeBubble() {
		final ViewGroup bubbles = conversation.findViewById(R.id.bubbles);
		bubbles.getChildAt(bubbles.getChildCount() - 1).findViewById(R.id.bubble_user_input).performClick();
		host.settle();
		return host.top();
	}

	/**
	 * Flattens a view tree depth first into its text views' texts, each followed by a newline. A
	 * bubble holding "\"say hello\"" and "hello" yields "\"say hello\"\nhello\n". A view that is
	 * neither a text view nor a group yields "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		final StringBuilder result = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result.toString();
	}

	@Test
	public void aTypedQueryShowsTheUserBubbleAndTheReply() {
		final Activity input = openTypeBubble();
		assertTrue(input instanceof ManualInputActivity);
		((EditText) input.findViewById(R.id.text)).setText("   ");
		// Text made only of blanks must leave OK disabled.
		assertFalse(input.findViewById(R.id.btn_ok).isEnabled());

		((EditText) input.findViewById(R.id.text)).setText("say hello");
		input.findViewById(R.id.btn_ok).performClick();
		host.settle();

		assertEquals(conversation, host.top());
		final String screen = texts(conversation.findViewById(R.id.bubbles));
		// The query appears in quotes, directly followed by the reply's text.
		assertTrue(screen, screen.contains("\"say hello\"\nhello\n"));
	}

	@Test
	public void aShortcutPhraseIsSubmittedAndAnswered() {
		conversation.findViewById(R.id.btn_shortcuts).performClick();
		host.settle();
		final ExpandableListView list = host.top().findViewById(android.R.id.list);
		// Groups start collapsed, so each one is expanded to bring its children into the flat
		// positions searched below.
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			list.expandGroup(group);
		}
		for (int position = 0; position < list.getCount(); position++) {
			// Each row is built from the adapter so its text can be read. The first row whose
			// whole text is "say hello" is clicked.
			final View item = list.getAdapter().getView(position, null, list);
			if (texts(item).equals("say hello\n")) {
				list.performItemClick(item, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		host.settle();

		assertEquals(conversation, host.top());
		assertTrue(texts(conversation.findViewById(R.id.bubbles)).contains("\"say hello\"\nhello\n"));
	}

	@Test
	public void nothingHeardBringsTheHelpWhoseLinkOpensOutside() {
		// Registers a speech recognition service with Host, so tapping the microphone finds a
		// recognizer.
		Host.addRecognizer("com.android.speech", "com.android.speech.RecognitionService");
		conversation.findViewById(R.id.btn_microphone).performClick();
		host.settle();
		// ERROR_NO_MATCH plays the case where nothing was heard.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		host.settle();

		assertEquals(conversation, host.top());
		final View help = conversation.findViewById(R.id.itm_expander);
		assertEquals(conversation.getString(R.string.recognition_help_online), ((TextView) help).getText());
		help.performClick();
		host.settle();
		// Host.outside collects the intents that leave the app; the first one is the link's view
		// intent.
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		// the link is the help's own immutable pending intent, which no one can fill in
		assertNotNull(PendingIntent.getActivity(conversation, 0, host.outside.get(0), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void locationUpdatesRunWhileTheConversationHoldsThemAndNoLonger() {
		final LocationManager locations = (LocationManager) conversation.getSystemService(Context.LOCATION_SERVICE);
		// typing, the conversation is stopped and lets its hold go: GPS turned on again stays off
		openTypeBubble();
		// GPS is switched off and on while typing is on top and the conversation is stopped, so no
		// GPS listener may come back.
		LocationService.setProviderEnabled(conversation, LocationManager.GPS_PROVIDER, false);
		LocationService.setProviderEnabled(conversation, LocationManager.GPS_PROVIDER, true);
		host.settle();
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		// back in the conversation, no provider is left to be dropped
		host.back();
		// No scheduled alarm may carry ACTION_REMOVE_LISTENER, because nothing is registered that
		// would need removing.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) conversation.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			assertFalse(LocationService.ACTION_REMOVE_LISTENER.equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
		}

		// every provider turned off, then GPS on again while it is shown: GPS runs
		LocationService.setProviderEnabled(conversation, LocationManager.NETWORK_PROVIDER, false);
		LocationService.setProviderEnabled(conversation, LocationManager.PASSIVE_PROVIDER, false);
		LocationService.setProviderEnabled(conversation, LocationManager.GPS_PROVIDER, false);
		host.settle();
		LocationService.setProviderEnabled(conversation, LocationManager.GPS_PROVIDER, true);
		host.settle();
		// Shown again, the conversation holds the updates, so re-enabling GPS registers a
		// listener.
		assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void aConfigurationChangeReachesTheAppsCallbacks() {
		final List<Configuration> told = new ArrayList<Configuration>();
		// Records every configuration that the application passes on to its registered callbacks.
		conversation.getApplication().registerComponentCallbacks(new ComponentCallbacks() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				told.add(newConfig);
			}

			@Override
			public void onLowMemory() {
			}
		});
		// a rotation: Android hands the new configuration to the application (Robolectric does not)
		final Configuration rotated = new Configuration(conversation.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		conversation.getApplication().onConfigurationChanged(rotated);
		// If the application never forwarded the change, get(0) fails with an
		// IndexOutOfBoundsException.
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, told.get(0).orientation);
	}

	@Test
	public void aNewRequestHasItsRoomBelowItsTypeBubbleAndARangeToTheEndStopsAtTheLastBubble() {
		final Activity input = openTypeBubble();
		((EditText) input.findViewById(R.id.text)).setText("say hello");
		input.findViewById(R.id.btn_ok).performClick();
		host.settle();
		final ViewGroup bubbles = conversation.findViewById(R.id.bubbles);
		// After the reply arrives, the last two children are the reply bubble and, below it, the
		// new type bubble.
		final View reply = bubbles.getChildAt(bubbles.getChildCount() - 2);
		final View type = bubbles.getChildAt(bubbles.getChildCount() - 1);

		// The type bubble's top equals the reply's bottom plus both margins, so nothing lies
		// between the two.
		assertEquals(reply.getBottom() + ((ViewGroup.MarginLayoutParams) reply.getLayoutParams()).bottomMargin
				+ ((ViewGroup.MarginLayoutParams) type.getLayoutParams()).topMargin, type.getTop());
		// The layout is taller than its last child, which leaves room below the request.
		assertTrue(bubbles.getHeight() > type.getBottom());

		// the field's default end (MAX_VALUE) stops at the last child
		final long[] looked = {0};
		final SpaciousLinearLayout layout = new SpaciousLinearLayout(conversation) {
			@Override
			public View getChildAt(int index) {
				looked[0]++;
				return super.getChildAt(index);
			}
		};
		layout.addView(new View(conversation), new ViewGroup.LayoutParams(10, 10));
		layout.setRange(0, Integer.MAX_VALUE);
		// The width spec 0 is UNSPECIFIED with size 0; the height is at most 100 px.
		layout.measure(0, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		assertTrue(looked[0] < 100);
	}
}
