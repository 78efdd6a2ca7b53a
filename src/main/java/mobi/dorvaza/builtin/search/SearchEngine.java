/*
 * Immutable pair of a site name and its search URL template.
 */
package mobi.dorvaza.builtin.search;

/**
 * A site the user can name to search on: its name, and its search url where "%s" stands for the
 * query (null when the site has no search url).
 */
public class SearchEngine {
    public final String id;
    /**
     * May be null; see the class comment.
     */
    public final String urlTemplate;

    public SearchEngine(String id, String urlTemplate) {
        this.id = id;
        this.urlTemplate = urlTemplate;
    }
}
