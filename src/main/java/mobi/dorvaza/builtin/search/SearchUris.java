/*
 * Fixed base URIs that search queries are added to.
 */
package mobi.dorvaza.builtin.search;

import android.net.Uri;

/**
 * The sites the search hand-offs open: price search (takes "text"), video results (takes
 * "search_query"), encyclopedia articles (the query as the last path segment), pictures and apps
 * (take "q").
 */
public class SearchUris {
    public static final Uri PRICES = Uri.parse("https://market.yandex.ru/search");
    public static final Uri VIDEO = Uri.parse("https://www.youtube.com/results");
    public static final Uri WIKI = Uri.parse("https://en.wikipedia.org/wiki");
    /**
     * PICTURES and APPS already carry a query parameter, so the search term must be appended to
     * it, not replace the query.
     */
    public static final Uri PICTURES = Uri.parse("https://www.google.com/search?tbm=isch");
    public static final Uri APPS = Uri.parse("https://play.google.com/store/search?c=apps");
}
