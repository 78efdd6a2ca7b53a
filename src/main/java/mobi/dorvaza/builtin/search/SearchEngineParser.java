/*
 * Maps a search-engine token to SearchEngine entries with URL templates.
 */
package mobi.dorvaza.builtin.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import mobi.dorvaza.base.Token;

/**
 * Turns a "SearchEngine" token into the sites it may name, best first: the token's value (the
 * site's name, from the pattern) and the values of its equally good fuzzy variants. A null token
 * names none.
 */
public class SearchEngineParser {
    /**
     * Filled once when the class loads and only read afterwards; keys match names exactly, case
     * included.
     */
    private static final Map<String, String> templates = new HashMap<String, String>();

    static {
        templates.put("Google", "https://www.google.com/search?q=%s");
        templates.put("Bing", "https://www.bing.com/search?q=%s");
        templates.put("DuckDuckGo", "https://duckduckgo.com/?q=%s");
        templates.put("Yandex", "https://yandex.ru/search/?text=%s");
        templates.put("YouTube", "https://www.youtube.com/results?search_query=%s");
    }

    public ArrayList<SearchEngine> parse(Token token) {
        // Insertion order keeps the token's own value first. The set drops repeats, so "Google"
        // from both the value and a variant appears once.
        Set<String> names = new LinkedHashSet<String>();
        if (token != null) {
            names.add(token.resolveValue());
            // Variants come after the value, in the order findAll gives them.
            for (Token variant : token.findAll("fuzzy_variants")) {
                names.add(variant.resolveValue());
            }
        }
        // Values that don't resolve would be null here; removing them keeps null names out of the
        // result.
        names.remove(null);
        ArrayList<SearchEngine> engines = new ArrayList<SearchEngine>();
        for (String name : names) {
            // A name with no template gets a null urlTemplate rather than being dropped.
            engines.add(new SearchEngine(name, templates.get(name)));
        }
        return engines;
    }
}
