/*
 * Answers a news command by fetching headlines and replying with one bubble per news block.
 * onCommand checks for an active network and hands the request to onBackground, which collects
 * topics from the parsed Topic tokens, builds a /news request uri, fetches and parses the result,
 * and sends each block as a bubble plus a spoken headline summary. Each bubble carries its items
 * under the "ITEMS" extra, and createListAdapter reads them back to build a NewsListAdapter for
 * the expanded list.
 */
package mobi.dorvaza.builtin.news;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.AssistantAgent;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.client.model.RemoteModel;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

public class NewsAgent extends AssistantAgent {
	private TopicProvider topicProvider = new TopicProvider();
	
	@Override
	protected void onCommand(Request request) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the download cannot succeed, so the user gets the network error
		// text and the background work never starts.
		if (networkInfo == null) {
			request.reply(request.createLocalizedContext(this).getString(R.string.bubble_error_network));
			return;
		}
		
		runInBackground(request, null, 0);
	}

	@Override
	protected void onBackground(Request request, Response response, int code) {
		Context context = request.createLocalizedContext(this);
		List<Token> topicTokens = request.getToken().findAll("Topic");
		List<News$Topic> topics = new ArrayList<News$Topic>();
		// The full locale string (for example "ru_RU") is used, both as the request language and
		// to match topic.locale; a topic with a null or empty locale matches any language.
		String language = context.getResources().getConfiguration().locale.toString();
		for (Token topicToken : topicTokens)
			for (News$Topic topic : topicProvider.getTopics(topicToken))
				if (topic.locale == null || topic.locale.isEmpty() || topic.locale.equals(language))
				    topics.add(topic);
		List<?> topicIds = RemoteModel.getIds(topics);
		
		Uri uri;
		// With no matching topics, only the language is sent, so the service picks the news
		// itself.
		if (topicIds.isEmpty())
			uri = ApiClient.buildUri(this, "/news", "l", language);
		else
			uri = ApiClient.buildUri(this, "/news", "id", topicIds, "l", language);
		
		// A VIEW intent with no data, shared by every bubble as its content intent; NEW_TASK is
		// needed because it starts an activity from outside an activity.
		Intent defaultAction = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent defaultPendingIntent = PendingIntent.getActivity(this, 0, defaultAction, 0);
		
		try {
			List<News> bubbles = News.parse(ApiClient.fetch(uri));
			for (News news : bubbles) {
			    Bubble bubble = new Bubble(R.layout.bubble_news);
				bubble.setContentIntent(defaultPendingIntent);
				bubble.setText(R.id.news_name, news.name);
				bubble.getViewIntent(android.R.id.list).putParcelableArrayListExtra("ITEMS", news.items);
				
				StringBuilder speech = new StringBuilder();
				// Speech reads at most five titles joined by ". ". With 7 items it is titles 1 to
				// 5 followed by ". " and the "more" text; with 3 items it is just the three
				// titles; with none it is empty.
				for (int i = 0; i < 5 && i < news.items.size(); i++) {
					if (speech.length() > 0)
						speech.append(". ");
					speech.append(news.items.get(i).title);
				}
				if (news.items.size() > 5)
					speech.append(". ").append(context.getString(R.string.speech_news_more));
				
				request.reply(new Utterance(bubble, speech.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			request.reply(context.getText(R.string.error_service));
		}
	}
	
	@Override
	protected BubbleListAdapter createListAdapter(Uri uri, Bundle data) {
		// The "ITEMS" key must match the extra put on the list view in onBackground.
		ArrayList<News$Item> items = data.getParcelableArrayList("ITEMS");
		return new NewsListAdapter(items);
	}

	public static class NewsListAdapter extends BubbleListAdapter {
		private ArrayList<News$Item> items;

		public NewsListAdapter(ArrayList<News$Item> items) {
			this.items = items;
		}
	
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Bubble getBubble(int position) {
			// Bubbles are built anew on each call; nothing is cached.
			return createBubble(position);
		}
	
		@Override
		public Bubble createBubble(int position) {
			News$Item item = items.get(position);
			String name = item.title;
			// The item url becomes the intent data with no action set.
			Uri uri = Uri.parse(item.url);
			Bubble bubble = new Bubble(R.layout.itm_news);
			bubble.setText(R.id.news_title, name);
			bubble.setIntent(new Intent().setData(uri));
			return bubble;
		}
	}
}
