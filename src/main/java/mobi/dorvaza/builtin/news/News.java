/*
 * Parses the server's news reply into blocks of headlines.
 */
package mobi.dorvaza.builtin.news;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One block of news as the server sends it: the block's name (a topic) and its items, newest
 * first.
 */
public class News {
	public String name;
	public ArrayList<News$Item> items = new ArrayList<News$Item>();

	/**
	 * The server's reply is a JSON array of blocks: [{"name": ..., "items": [{"title": ..., "url": ...}]}].
	 */
	public static List<News> parse(String json) throws JSONException {
		// Malformed JSON, or any block or item missing a required key, throws, and no partial list
		// is returned.
		JSONArray blocks = new JSONArray(json);
		List<News> result = new ArrayList<News>(blocks.length());
		for (int i = 0; i < blocks.length(); i++) {
			JSONObject block = blocks.getJSONObject(i);
			News news = new News();
			news.name = block.getString("name");
			JSONArray items = block.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject item = items.getJSONObject(j);
				// Items are appended in the server's order, so the order the server sends is the
				// order kept.
				news.items.add(new News$Item(item.getString("title"), item.getString("url")));
			}
			result.add(news);
		}
		return result;
	}
}
