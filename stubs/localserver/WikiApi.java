/*
 * Every request reparses articles.txt through articles(), where a line starting "= " opens an
 * article of pipe-separated title, keywords and hex colour, and later non-blank lines are its
 * paragraphs. search() and the snippet choice in toJson() both compare stems from ApiData.stem,
 * with stop words dropped from the query, so a query word matches any form that stems the same.
 * Articles with equal scores keep their file order, since List.sort is stable.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app server's encyclopedia, over data/articles.txt:
 * /api/wiki?query=TEXT, the articles whose title or keywords hold the query's words, best first,
 * as a JSON array; /api/wiki/TITLE (URL-encoded, "+" for a space), that article, or a 404; and
 * /images/wiki/TITLE.png, the article's picture (a small block of its colour). An article is
 * {"title", "snippet", "url", "imageUrl", "paragraphs"}; the snippet is its first sentence that
 * holds a query word.
 */
public class WikiApi {
    private static final String PAGE = "/api/wiki/";
    private static final String IMAGE = "/images/wiki/";
    private static final List<String> STOP_WORDS = Arrays.asList("a", "an", "the", "of", "about", "me", "tell",
            "who", "what", "is", "was", "are", "were", "in", "on", "and", "please", "some");

    static void register() {
        LocalServer.handle("/api/wiki", WikiApi::wiki);
        LocalServer.handle(IMAGE, WikiApi::image);
    }

    private static void wiki(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith(PAGE)) {
            String[] article = find(URLDecoder.decode(path.substring(PAGE.length()), "UTF-8"));
            if (article == null) {
                ApiData.text(exchange, 404, "NOT_FOUND");
            } else {
                ApiData.json(exchange, toJson(article, new ArrayList<>()));
            }
        } else {
            ApiData.json(exchange, search(ApiData.query(exchange).getOrDefault("query", "")));
        }
    }

    private static void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] article = find(path.substring(IMAGE.length(), path.length() - ".png".length()).replace('_', ' '));
        if (article == null || article[2].isEmpty()) {
            ApiData.text(exchange, 404, "NOT_FOUND");
            return;
        }
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                picture.setRGB(x, y, Integer.parseInt(article[2], 16));
            }
        }
        ApiData.png(exchange, picture);
    }

    /** The articles matching the query's words, best first: 2 for a word of the title, 1 for a keyword. */
    static List<Map<String, Object>> search(String query) {
        List<String> words = new ArrayList<>();
        for (String word : ApiData.words(query)) {
            if (!STOP_WORDS.contains(word)) {
                words.add(ApiData.stem(word));
            }
        }
        List<String[]> articles = articles();
        List<int[]> scores = new ArrayList<>();
        for (int i = 0; i < articles.size(); i++) {
            int score = 0;
            for (String word : words) {
                score += stems(articles.get(i)[0]).contains(word) ? 2 : stems(articles.get(i)[1]).contains(word) ? 1 : 0;
            }
            if (score > 0) {
                scores.add(new int[] {i, score});
            }
        }
        scores.sort((a, b) -> b[1] - a[1]);
        List<Map<String, Object>> found = new ArrayList<>();
        for (int[] score : scores) {
            found.add(toJson(articles.get(score[0]), words));
        }
        return found;
    }

    private static List<String> stems(String text) {
        List<String> stems = new ArrayList<>();
        for (String word : ApiData.words(text)) {
            stems.add(ApiData.stem(word));
        }
        return stems;
    }

    private static String[] find(String title) {
        for (String[] article : articles()) {
            if (article[0].equalsIgnoreCase(title)) {
                return article;
            }
        }
        return null;
    }

    /** Each article as its title, keywords, colour, then its paragraphs. */
    private static List<String[]> articles() {
        List<List<String>> articles = new ArrayList<>();
        for (String line : ApiData.lines("articles.txt")) {
            if (line.startsWith("= ")) {
                articles.add(new ArrayList<>());
                for (String cell : line.substring(2).split("\\|", -1)) {
                    articles.get(articles.size() - 1).add(cell.trim());
                }
            } else if (!articles.isEmpty() && !line.trim().isEmpty()) {
                articles.get(articles.size() - 1).add(line.trim());
            }
        }
        List<String[]> result = new ArrayList<>();
        for (List<String> article : articles) {
            result.add(article.toArray(new String[0]));
        }
        return result;
    }

    private static Map<String, Object> toJson(String[] article, List<String> words) {
        List<String> paragraphs = Arrays.asList(article).subList(3, article.length);
        String snippet = paragraphs.get(0).split("(?<=\\.) ")[0];
        search:
        for (String paragraph : paragraphs) {
            for (String sentence : paragraph.split("(?<=\\.) ")) {
                for (String word : stems(sentence)) {
                    if (words.contains(word)) {
                        snippet = sentence;
                        break search;
                    }
                }
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("title", article[0]);
        json.put("snippet", snippet);
        json.put("url", "https://en.wikipedia.org/wiki/" + article[0].replace(' ', '_'));
        json.put("imageUrl", article[2].isEmpty() ? "" : ApiData.HOST + IMAGE + article[0].replace(' ', '_') + ".png");
        json.put("paragraphs", paragraphs);
        return json;
    }
}
