/*
 * Tests how ResponseView turns a Response into text and views. A plain string plus an Utterance
 * bubble becomes two bubble views. A value of an unsupported type becomes the system error bubble.
 * A list bubble binds ListAgent and shows five rows and a "more" row, and that row opens
 * BubbleListActivity with every row. The test class is itself the BubbleCallback:
 * sendPendingIntent and submitRequest record into sent whatever bubble clicks pass them. create
 * builds the view on a worker thread while the main looper is pumped.
 */
package mobi.dorvaza.util.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.AssistantAgent;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleCallback;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.inflater.context.ContextFactory;
import mobi.dorvaza.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseViewTest implements BubbleCallback {
	/**
	 * Entries in call order: sendPendingIntent adds two (the PendingIntent, then the Intent), and
	 * submitRequest adds one.
	 */
	private final List<Object> sent = new ArrayList<Object>();
	private Application app;
	/**
	 * The app wrapped by ContextFactory, which createView gets in the first two tests; the list
	 * test wraps an Activity instead.
	 */
	private Context wrapped;

	/**
	 * No app agent that offers a list compiles yet, so this one serves the LIST bind: COUNT rows
	 * "Item i", each with a click action.
	 */
	public static class ListAgent extends AssistantAgent {
		@Override
		protected void onCommand(Request command) {
		}

		@Override
		protected BubbleListAdapter createListAdapter(Uri uri, Bundle extras) {
			// The list test puts 8 under COUNT in the bubble's view intent for android.R.id.list.
			// A missing key gives 0, so the list would have no rows.
			final int count = extras.getInt("COUNT");
			return new BubbleListAdapter() {
				@Override
				public int getCount() {
					return count;
				}

				@Override
				public Bubble createBubble(int position) {
					final Bubble item = new Bubble(R.layout.bubble_plain_text);
					item.setText(R.id.bubble_left, "Item " + position);
					// The row's text also becomes its click extra, which the list test reads back
					// from the PendingRequest a click sends.
					item.getClickAction().setExtra("Item " + position);
					return item;
				}
			};
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wrapped = ContextFactory.wrap(app);
	}

	@Override
	public void sendPendingIntent(PendingIntent intent, Intent data) {
		// Order matters: the tests read the PendingIntent from sent.get(0) and the Intent from
		// sent.get(1).
		sent.add(intent);
		sent.add(data);
	}

	@Override
	public void submitRequest(PendingRequest request) {
		sent.add(request);
	}

	private Response response(Class<?> agent) {
		// The request URI names the given agent as its component, and "12345678" is appended as
		// its last path segment; the error test reads that component back from the Response.
		final Uri session = AppUris.buildUri(app.getPackageName(), Locale.US);
		return new Response(AppUris.buildRequestUri(session, "0000abcd", new ComponentName(app, agent)).buildUpon()
				.appendPath("12345678").build());
	}

	private static String text(View view) {
		return ((TextView) view.findViewById(R.id.bubble_left)).getText().toString();
	}

	/**
	 * Lists bind their agent, which answers on the main looper, so the content is built on another
	 * thread as the conversation's listener thread does.
	 */
	private ResponseView create(final Response response) throws InterruptedException {
		// A one-element array lets the anonymous Runnable hand its result out. Thread.join makes
		// the write visible once the thread has ended.
		final ResponseView[] result = new ResponseView[1];
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = ResponseView.create(app, response);
			}
		});
		thread.start();
		// A plain join would block the only thread that can run the main-looper work the worker
		// waits on, so main-looper idling and short joins alternate until the worker is done.
		while (thread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
		// One last idle runs anything the worker posted just before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void textsAndBubblesBecomeViewsAndBubbleButtonsSendThroughTheCallback() throws Exception {
		final PendingIntent content = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		final Intent button = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/"));
		final Bubble bubble = new Bubble(R.layout.bubble_plain_text);
		bubble.setText(R.id.bubble_left, "In a bubble");
		bubble.setContentIntent(content);
		// The content intent and the button intent sit on the same bubble_left view, so one click
		// below must send both.
		bubble.setButtonIntent(R.id.bubble_left, button);
		final Response response = response(ListAgent.class);
		// The text joins the string and the Utterance's spoken text ("Spoken"), not its bubble
		// text ("In a bubble").
		response.setValue("Plain", new Utterance(bubble, "Spoken"));

		final ResponseView view = create(response);
		view.setListener(this);
		final ViewGroup shown = (ViewGroup) view.createView(wrapped, new FrameLayout(app));

		assertEquals("Plain Spoken", view.getText().toString());
		assertEquals(2, shown.getChildCount());
		assertEquals("Plain", text(shown.getChildAt(0)));
		assertEquals("In a bubble", text(shown.getChildAt(1)));
		// A single click reaches sendPendingIntent, which adds the content PendingIntent and then
		// the button Intent.
		shown.getChildAt(1).findViewById(R.id.bubble_left).performClick();
		assertSame(content, sent.get(0));
		assertSame(button, sent.get(1));
	}

	@Test
	public void contentOfAnUnknownTypeGivesTheSystemErrorBubble() throws Exception {
		final Response response = response(ListAgent.class);
		// One value of an unsupported type (an Integer) replaces the whole response: "Fine" is not
		// shown either, so only one child is left.
		response.setValue("Fine", 42);

		final ResponseView view = create(response);
		final ViewGroup shown = (ViewGroup) view.createView(wrapped, new FrameLayout(app));

		assertEquals(app.getString(R.string.bubble_error_system), view.getText().toString());
		assertEquals(1, shown.getChildCount());
		// The error bubble's text is the format string filled with the Response's component, the
		// ListAgent name set in response.
		assertEquals(app.getString(R.string.bubble_error_system_fmt, response.getComponent()), text(shown.getChildAt(0)));
	}

	@Test
	public void aListBubbleShowsFiveItemsAndMoreWhichOpensTheWholeList() throws Exception {
		final ComponentName agent = new ComponentName(app, ListAgent.class);
		// Registers ListAgent as a service with the shadow package manager, so that binding to it
		// can resolve.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(agent);
		final Bubble bubble = new Bubble(R.layout.bubble_list_out);
		bubble.getViewIntent(android.R.id.list).putExtra("COUNT", 8);
		final Response response = response(ListAgent.class);
		response.setValue(bubble);

		final ResponseView view = create(response);
		view.setListener(this);
		final Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
		final ViewGroup shown = (ViewGroup) view.createView(ContextFactory.wrap(conversation), new FrameLayout(app));
		final ViewGroup list = (ViewGroup) shown.getChildAt(0).findViewById(android.R.id.list);
		// The list view's first child holds the rows.
		final ViewGroup rows = (ViewGroup) list.getChildAt(0);

		// Six rows: items 0 to 4, then a "more" row at index 5 that carries itm_expander, although
		// COUNT is 8.
		assertEquals(6, rows.getChildCount());
		assertEquals("Item 4", text(rows.getChildAt(4)));
		rows.getChildAt(0).findViewById(R.id.bubble_left).performClick();
		// In the inline list, a row click goes through submitRequest as a PendingRequest carrying
		// the row's extra and the agent.
		assertEquals("Item 0", ((PendingRequest) sent.get(0)).getExtra());
		assertEquals(agent, ((PendingRequest) sent.get(0)).getComponent());

		rows.getChildAt(5).findViewById(R.id.itm_expander).performClick();
		// The expander starts an activity; the intent is caught from the shadow application and
		// replayed into BubbleListActivity.
		final Intent more = shadowOf(app).getNextStartedActivity();
		final BubbleListActivity activity = Robolectric.buildActivity(BubbleListActivity.class, more).setup().get();
		// Lets the agent's adapter arrive on the main looper before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		final ListAdapter adapter = activity.getListAdapter();
		assertEquals(8, adapter.getCount());
		final View last = adapter.getView(7, null, activity.getListView());
		assertEquals("Item 7", text(last));

		// Earlier broadcasts are cleared, so get(0) below is the one this click sends.
		shadowOf(app).clearBroadcastIntents();
		last.findViewById(R.id.bubble_left).performClick();
		// In the full list a click is broadcast as PROCESS_REQUEST with the PendingRequest as an
		// extra, rather than going through the callback, and the activity then finishes.
		final Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("mobi.dorvaza.intent.action.PROCESS_REQUEST", broadcast.getAction());
		assertEquals("Item 7", ((PendingRequest) broadcast.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST")).getExtra());
		assertTrue(activity.isFinishing());
	}
}
