/*
 * Sends each server-backed agent a phrase through the dispatcher and checks what it builds from
 * the local server's answers: rendered pods, spoken news with its list, wiki replies, a site
 * search, the cities game, conversions and the translator's licence gate. collectTexts flattens
 * rendered RemoteViews into newline-separated text, so an assertion can look for a title followed
 * by its value. The wiki card test builds the card straight from parsed JSON, with an image
 * address whose response does not decode as an image.
 */
package mobi.dorvaza.builtin;

import static mobi.dorvaza.core.DispatcherClient.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;

import localserver.LocalServer;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.wiki.WikiCards;
import mobi.dorvaza.builtin.wiki.WikiData;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.core.DispatcherClient;
import mobi.dorvaza.ru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The agents that ask the app's server, each through the dispatcher, with the local server
 * computing the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAgentsTest {
	private DispatcherClient client;
	private Application app;

	@Before
	public void bindTheDispatcher() {
		LocalServer.start();
		client = DispatcherClient.signedByNone();
		app = client.app;
	}

	/**
	 * Walks the tree depth first in child order and appends each TextView's text followed by a
	 * newline. Other leaf views add nothing, so a pod's title and its value come out as
	 * consecutive lines.
	 */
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
		final RemoteViews pods = client.say("prime factors of 360", 1).get(0).getValue();
		final StringBuilder texts = new StringBuilder();
		collectTexts(pods.apply(app, new FrameLayout(app)), texts);

		// 360 = 8 × 9 × 5, so its factorization is 2^3 × 3^2 × 5. The title and result must be
		// adjacent lines, which depends on collectTexts' ordering.
		assertTrue(texts.toString(), texts.toString().contains("Prime factorization\n2^3 × 3^2 × 5\n"));
		// 360 = 256 + 64 + 32 + 8, so its binary form is 101101000.
		assertTrue(texts.toString(), texts.toString().contains("binary\n101101000\n"));
	}

	@Test
	public void newsAboutSportAreTheServersSportStoriesNewestFirst() {
		final Utterance news = client.say("news about sport", 1).get(0).getValue();
		final Bubble bubble = news.getValue();

		assertTrue(news.getText().toString().startsWith("City win the derby with a late header. Tennis star reaches the final"));
		// The spoken text starts with the newest stories and ends with the prompt offering more,
		// while the bubble's list intent carries all seven items under ITEMS.
		assertTrue(news.getText().toString().endsWith(app.getString(R.string.speech_news_more)));
		assertEquals(7, bubble.getViewIntent(android.R.id.list).getParcelableArrayListExtra("ITEMS").size());
	}

	@Test
	public void wikiAnswersWithTheArticleFoundThenTheSearch() {
		// Two replies are expected: the article that was found, then the general search bubble.
		final List<Response> replies = client.say("who was Albert Einstein", 2);

		assertTrue(text(replies.get(0)).startsWith("Albert Einstein (1879-1955) was a German-born theoretical physicist"));
		assertEquals(app.getString(R.string.bubble_search), text(replies.get(1)));
	}

	@Test
	public void searchOnANamedSiteOpensItsSearch() {
		assertEquals("Opening YouTube", text(client.say("search for red cars on youtube", 1).get(0)));
		// The space in the query is encoded as '+' in the site's search URI, which is started as
		// an activity.
		assertEquals(Uri.parse("https://www.youtube.com/results?search_query=red+cars"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void citiesGameAnswersFromTheServerAndRefusesAnUnknownCity() {
		// The game is stateful across utterances. An unknown city fails without ending the game, a
		// known one gets the server's city back, and the next move is judged against that reply.
		assertEquals(app.getString(R.string.bubble_games_cities_start), text(client.say("let's play cities", 1).get(0)));
		assertEquals(app.getString(R.string.bubble_games_cities_fail), text(client.say("Gotham", 1).get(0)));
		assertEquals("Novosibirsk", text(client.say("London", 1).get(0)));
		assertEquals(app.getString(R.string.bubble_games_cities_wrong), text(client.say("Paris", 1).get(0)));
	}

	@Test
	public void converterPricesCurrencyAtTheServersRate() {
		// 100 dollars gives 92.00 EUR, so the server's rate is 0.92 per dollar, shown with two
		// decimals.
		assertEquals("92.00 EUR", text(client.say("how much is 100 dollars in euros", 1).get(0)));
	}

	@Test
	public void converterKnowsTheMicroPrefix() {
		final Utterance result = client.say("how many micrometers are in 2 millimeters", 1).get(0).getValue();
		// The micro sign must be parsed and printed: 2 mm × 1000 = 2000 µm.
		assertEquals("2 mm = 2000 µm", result.getValue());
	}

	@Test
	public void translatorWithoutALicenceAsksToSignIn() {
		final Response gate = client.say("translate good morning into German", 1).get(0);

		// The class is named as a string because the test does not import TranslatorAgent.
		assertEquals("mobi.dorvaza.builtin.translate.TranslatorAgent", gate.getComponent().getClassName());
		assertEquals(R.layout.bubble_monetization_try_to_login, ((RemoteViews) gate.getValue()).getLayoutId());
	}

	@Test
	public void aWikiCardWhosePictureIsNoImageShowsTheText() throws Exception {
		// the picture's address answers with the article's JSON, which no decoder takes
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Without a valid image, decoding fails. The card must still be built and must still show
		// its paragraph text.
		final WikiData article = WikiData.fromJson(new JSONObject("{title: 'Albert Einstein', url: 'https://en.wikipedia.org/wiki/Albert_Einstein',"
				+ " imageUrl: 'http://localhost:18080/api/wiki/Albert+Einstein', paragraphs: ['A physicist.']}"));
		final StringBuilder texts = new StringBuilder();
		collectTexts(WikiCards.buildRemoteViews(app, article).apply(app, new FrameLayout(app)), texts);

		assertTrue(texts.toString(), texts.toString().contains("A physicist."));
	}
}
