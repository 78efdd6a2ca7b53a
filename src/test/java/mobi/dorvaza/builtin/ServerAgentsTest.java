package mobi.dorvaza.builtin;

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
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherCallback;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agents that ask the app's server, each through the dispatcher, with the local server
 * computing the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAgentsTest implements DispatcherCallback {
	private final List<Uri> responseUris = new CopyOnWriteArrayList<Uri>();
	private final List<Response> responses = new CopyOnWriteArrayList<Response>();
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindTheDispatcher() {
		LocalServer.start();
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
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
	}

	/** Says text where the last reply was (or at the start), and waits for that many more replies. */
	private List<Response> say(String text, int replies) {
		final int before = responses.size();
		binder.submitInput(new PendingInput(before == 0 ? binder.getUri() : responseUris.get(before - 1), text));
		for (long end = SystemClock.uptimeMillis() + 10000; responses.size() < before + replies && SystemClock.uptimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(before + replies, responses.size());
		return responses.subList(before, responses.size());
	}

	private static String text(Response response) {
		final Object value = response.getValue();
		return String.valueOf(value instanceof Utterance ? ((Utterance) value).getText() : value);
	}

	private void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void catchAllShowsThePodsTheServerWorkedOut() {
		final RemoteViews pods = say("prime factors of 360", 1).get(0).getValue();
		final StringBuilder texts = new StringBuilder();
		collectTexts(pods.apply(app, new FrameLayout(app)), texts);

		assertTrue(texts.toString(), texts.toString().contains("Prime factorization\n2^3 × 3^2 × 5\n"));
		assertTrue(texts.toString(), texts.toString().contains("binary\n101101000\n"));
	}

	@Test
	public void newsAboutSportAreTheServersSportStoriesNewestFirst() {
		final Utterance news = say("news about sport", 1).get(0).getValue();
		final Bubble bubble = news.getValue();

		assertTrue(news.getText().toString().startsWith("City win the derby with a late header. Tennis star reaches the final"));
		assertTrue(news.getText().toString().endsWith(app.getString(R.string.speech_news_more)));
		assertEquals(7, bubble.getViewIntent(android.R.id.list).getParcelableArrayListExtra("ITEMS").size());
	}

	@Test
	public void wikiAnswersWithTheArticleFoundThenTheSearch() {
		final List<Response> replies = say("who was Albert Einstein", 2);

		assertTrue(text(replies.get(0)).startsWith("Albert Einstein (1879-1955) was a German-born theoretical physicist"));
		assertEquals(app.getString(R.string.bubble_search), text(replies.get(1)));
	}

	@Test
	public void searchOnANamedSiteOpensItsSearch() {
		assertEquals("Opening YouTube", text(say("search for red cars on youtube", 1).get(0)));
		assertEquals(Uri.parse("https://www.youtube.com/results?search_query=red+cars"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void citiesGameAnswersFromTheServerAndRefusesAnUnknownCity() {
		assertEquals(app.getString(R.string.bubble_games_cities_start), text(say("let's play cities", 1).get(0)));
		assertEquals(app.getString(R.string.bubble_games_cities_fail), text(say("Gotham", 1).get(0)));
		assertEquals("Novosibirsk", text(say("London", 1).get(0)));
		assertEquals(app.getString(R.string.bubble_games_cities_wrong), text(say("Paris", 1).get(0)));
	}

	@Test
	public void converterPricesCurrencyAtTheServersRate() {
		assertEquals("92.00 EUR", text(say("how much is 100 dollars in euros", 1).get(0)));
	}

	@Test
	public void converterKnowsTheMicroPrefix() {
		final Utterance result = say("how many micrometers are in 2 millimeters", 1).get(0).getValue();
		assertEquals("2 mm = 2000 µm", result.getValue());
	}
}
