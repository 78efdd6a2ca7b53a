package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app server's news feed, /api/news?[id=TOPIC|TOPIC...&amp;]l=LOCALE: one block
 * per topic asked for (all the language's topics when none is), in the locale's language, each
 * {"name", "items": [{"title", "url"}]} with the newest stories first, from data/news_topics.txt
 * and data/news.txt. Topics with no stories in that language are left out.
 */
public class NewsApi {
    static void register() {
        LocalServer.handle("/api/news", NewsApi::news);
    }

    private static void news(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        String language = query.getOrDefault("l", "en").split("_")[0];
        Map<String, String> names = new LinkedHashMap<>();
        for (String[] topic : ApiData.table("news_topics.txt")) {
            if (topic[1].equals(language)) {
                names.put(topic[0], topic[2]);
            }
        }
        List<String> ids = query.containsKey("id") ? Arrays.asList(query.get("id").split("\\|")) : new ArrayList<>(names.keySet());
        List<Map<String, Object>> blocks = new ArrayList<>();
        for (String id : ids) {
            List<String[]> stories = new ArrayList<>();
            for (String[] story : ApiData.table("news.txt")) {
                if (story[0].equals(id) && story[1].equals(language)) {
                    stories.add(story);
                }
            }
            if (names.containsKey(id) && !stories.isEmpty()) {
                stories.sort((a, b) -> b[2].compareTo(a[2]));
                List<Map<String, String>> items = new ArrayList<>();
                for (String[] story : stories) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("title", story[3]);
                    item.put("url", story[4]);
                    items.add(item);
                }
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("name", names.get(id));
                block.put("items", items);
                blocks.add(block);
            }
        }
        ApiData.json(exchange, blocks);
    }
}
