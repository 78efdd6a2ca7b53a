package mobi.dorvaza.builtin.news;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.ru.R;

/**
 * Shows one row per news item and builds each bubble fresh on every call, with no caching.
 */
public class NewsAgent$NewsListAdapter extends BubbleListAdapter {
	private ArrayList<News$Item> items;

	public NewsAgent$NewsListAdapter(ArrayList<News$Item> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Bubble getBubble(int position) {
		Bubble bubble = createBubble(position);
		return bubble;
	}
	
	@Override
	public Bubble createBubble(int position) {
		News$Item item = items.get(position);
		String name = item.title;
		Uri uri = Uri.parse(item.url);
		Bubble bubble = new Bubble(R.layout.itm_news);
		bubble.setText(R.id.news_title, name);
		// The intent carries only the item URL as data. A null url makes Uri.parse throw.
		bubble.setIntent(new Intent().setData(uri));
		return bubble;
	}
}
