/*
 * The first row of words.txt names the languages and fixes the column of each; translate() tries
 * the longest phrase, up to LONGEST_PHRASE words, first and shrinks it one word at a time.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app server's translator, /api/translate?from=LANG&amp;to=LANG&amp;text=TEXT: the
 * translation as plain text, made word by word (longest phrase first) from data/words.txt; words
 * it does not know stay as they are. A language the word list does not have, or the same language
 * twice, is a 400 with the body BAD_PAIR.
 */
public class TranslateApi {
    private static final int LONGEST_PHRASE = 4;

    static void register() {
        LocalServer.handle("/api/translate", TranslateApi::translate);
    }

    private static void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        List<String[]> rows = ApiData.table("words.txt");
        List<String> languages = Arrays.asList(rows.remove(0));
        int from = languages.indexOf(query.get("from"));
        int to = languages.indexOf(query.get("to"));
        if (from < 0 || to < 0 || from == to) {
            ApiData.text(exchange, 400, "BAD_PAIR");
            return;
        }
        String text = query.getOrDefault("text", "");
        List<String> words = ApiData.words(text);
        StringBuilder translation = new StringBuilder();
        for (int i = 0; i < words.size(); ) {
            int length = Math.min(LONGEST_PHRASE, words.size() - i);
            String found = lookup(rows, from, to, String.join(" ", words.subList(i, i + length)));
            while (found == null && --length > 0) {
                found = lookup(rows, from, to, String.join(" ", words.subList(i, i + length)));
            }
            String word = found != null ? found : words.get(i);
            i += Math.max(length, 1);
            if (!word.isEmpty()) {
                translation.append(translation.length() > 0 ? " " : "").append(word);
            }
        }
        if (translation.length() > 0 && Character.isUpperCase(text.trim().charAt(0))) {
            translation.setCharAt(0, Character.toUpperCase(translation.charAt(0)));
        }
        ApiData.text(exchange, 200, translation.toString());
    }

    private static String lookup(List<String[]> rows, int from, int to, String phrase) {
        for (String[] row : rows) {
            if (row[from].toLowerCase().equals(phrase)) {
                return row[to];
            }
        }
        return null;
    }
}
