package mobi.dorvaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.commons.CommonsAgent;
import mobi.dorvaza.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatcherServiceTest implements DispatcherCallback {
	private final List<String> tags = new ArrayList<String>();
	private final List<Uri> responseUris = new ArrayList<Uri>();
	private final List<Response> responses = new ArrayList<Response>();
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindAsTheConversationDoes() {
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
		responseUris.add(responseUri);
		responses.add(response);
	}

	@Override
	public void onRequest(PendingRequest request, String requestTag) {
		tags.add(requestTag);
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
		tags.add(requestTag);
	}

	@Test
	public void typedInputIsAnsweredByTheMatchedAgent() {
		binder.submitInput(new PendingInput(binder.getUri(), "Say hello"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, responses.size());
		assertEquals(tags.get(0), AppUris.requestTag(responseUris.get(0)));
		assertEquals(new ComponentName(app, CommonsAgent.class), responses.get(0).getComponent());
		assertTrue(String.valueOf(((Utterance) responses.get(0).getValue()).getText()).contains("hello"));
	}

	@Test
	public void inputNoModuleTakesGoesToTheCatchAllAgent() {
		final List<PendingRequest> requests = binder.findRequests(new PendingInput(binder.getUri(), "blorp zibble"));

		assertEquals(1, requests.size());
		assertEquals("mobi.dorvaza.builtin.catchall.CatchAllAgent", requests.get(0).getComponent().getClassName());
	}

	@Test
	public void aModalReplyTakesTheNextInputToItsModuleOnly() {
		final ComponentName commons = new ComponentName(app, CommonsAgent.class);
		final Uri asked = AppUris.buildRequestUri(binder.getUri(), "0000abcd", commons).buildUpon().appendPath("12345678").build();
		final Response question = new Response(asked);
		question.setStatusNegative(R.xml.mod_builtin_commons);
		binder.getSession().sendResponse(question);
		assertEquals(96, binder.getStatus(asked));

		final PendingRequest time = binder.findRequests(new PendingInput(asked, "what time is it")).get(0);
		assertEquals(commons, time.getComponent());
		assertEquals(R.id.cmd_commons_time, time.getResId().getId());

		final PendingRequest cancel = binder.findRequests(new PendingInput(asked, "never mind")).get(0);
		assertEquals("mobi.dorvaza.intent.action.CANCEL", cancel.getAction());
		assertEquals(R.xml.mod_builtin_commons, cancel.getResId().getId());

		final PendingRequest other = binder.findRequests(new PendingInput(asked, "yes")).get(0);
		assertEquals("mobi.dorvaza.intent.action.NOT_RECOGNIZED", other.getAction());
		assertEquals(commons, other.getComponent());
	}
}
