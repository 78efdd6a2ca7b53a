/*
 * Drives the dispatcher through DispatcherClient's binder. The tests cover typed input reaching
 * the matched agent, unmatched input going to the catch-all agent, number slots that reject words,
 * and a modal reply that keeps the next input inside one module. One test submits input and reads
 * the recorded reply; the others call findRequests, which returns the chosen requests for an input
 * without the replies being waited for.
 */
package mobi.dorvaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.commons.CommonsAgent;
import mobi.dorvaza.ru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatcherServiceTest {
	/**
	 * Each test instance gets a freshly bound client; app and binder are read from it once
	 * construction has connected the service.
	 */
	private final DispatcherClient client = new DispatcherClient();
	private final Application app = client.app;
	private final DispatcherBinder binder = client.binder;

	@Test
	public void typedInputIsAnsweredByTheMatchedAgent() {
		binder.submitInput(new PendingInput(binder.getUri(), "Say hello"));
		// A single idle is expected to be enough here, so the reply is delivered on the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, client.responses.size());
		// The reply's uri must carry the tag that onRequest recorded for the request it answers.
		assertEquals(client.tags.get(0), AppUris.requestTag(client.responseUris.get(0)));
		assertEquals(new ComponentName(app, CommonsAgent.class), client.responses.get(0).getComponent());
		assertTrue(String.valueOf(((Utterance) client.responses.get(0).getValue()).getText()).contains("hello"));
	}

	@Test
	public void inputNoModuleTakesGoesToTheCatchAllAgent() {
		final List<PendingRequest> requests = binder.findRequests(new PendingInput(binder.getUri(), "blorp zibble"));

		assertEquals(1, requests.size());
		assertEquals("mobi.dorvaza.builtin.catchall.CatchAllAgent", requests.get(0).getComponent().getClassName());
	}

	@Test
	public void aNumberSlotTakesOnlyANumber() {
		// Each repetition is followed by ", ", the last one included.
		assertEquals("good morning, good morning, ", DispatcherClient.text(client.say(binder.getUri(), "repeat good morning 2 times")));
		// no number: neither the converter nor the calculator takes it
		assertEquals("mobi.dorvaza.builtin.catchall.CatchAllAgent", binder.findRequests(new PendingInput(binder.getUri(), "convert some miles to kilometres")).get(0).getComponent().getClassName());
		assertEquals("mobi.dorvaza.builtin.catchall.CatchAllAgent", binder.findRequests(new PendingInput(binder.getUri(), "square root of banana")).get(0).getComponent().getClassName());
	}

	@Test
	public void aModalReplyTakesTheNextInputToItsModuleOnly() {
		final ComponentName commons = new ComponentName(app, CommonsAgent.class);
		// The uri names the commons agent under the binder's uri, with a request path and one more
		// segment appended.
		final Uri asked = AppUris.buildRequestUri(binder.getUri(), "0000abcd", commons).buildUpon().appendPath("12345678").build();
		final Response question = new Response(asked);
		question.setStatusNegative(R.xml.mod_builtin_commons);
		binder.getSession().sendResponse(question);
		// After a negative status carrying the module's xml resource is sent for that uri, the
		// status read back must be the one this test expects.
		assertEquals(96, binder.getStatus(asked));

		// Input sent at the asked uri still matches a command of the same module.
		final PendingRequest time = binder.findRequests(new PendingInput(asked, "what time is it")).get(0);
		assertEquals(commons, time.getComponent());
		assertEquals(R.id.cmd_commons_time, time.getResId().getId());

		// A cancel phrase becomes the CANCEL action, tied to the module's resource rather than to
		// a command.
		final PendingRequest cancel = binder.findRequests(new PendingInput(asked, "never mind")).get(0);
		assertEquals("mobi.dorvaza.intent.action.CANCEL", cancel.getAction());
		assertEquals(R.xml.mod_builtin_commons, cancel.getResId().getId());

		// Anything else stays with the module as NOT_RECOGNIZED instead of going to the catch-all
		// agent.
		final PendingRequest other = binder.findRequests(new PendingInput(asked, "yes")).get(0);
		assertEquals("mobi.dorvaza.intent.action.NOT_RECOGNIZED", other.getAction());
		assertEquals(commons, other.getComponent());
	}
}
