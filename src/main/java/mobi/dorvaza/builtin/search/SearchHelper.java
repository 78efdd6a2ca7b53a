/*
 * Builds Android intents that open a search for a query in one of five ways, and packs four of
 * them into a search bubble. buildIntent maps an action constant either to a view intent on a
 * SearchUris address or to the system web search intent. buildBubble calls it once per button with
 * the same query URI.
 */
package mobi.dorvaza.builtin.search;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.ru.R;

public class SearchHelper {

    /**
     * Action names that act as keys for buildIntent; SearchAgent picks one of them per category
     * number.
     */
    static final String ACTION_SEARCH_VIDEO = "mobi.dorvaza.intent.action.SEARCH_VIDEO";
    static final String ACTION_SEARCH_WIKI = "mobi.dorvaza.intent.action.SEARCH_WIKI";
    static final String ACTION_WEB_SEARCH = "mobi.dorvaza.intent.action.WEB_SEARCH";
    static final String ACTION_SEARCH_PICTURES = "mobi.dorvaza.intent.action.SEARCH_PICTURES";
    static final String ACTION_SEARCH_APP = "mobi.dorvaza.intent.action.SEARCH_APP";

    public static Utterance createUtterance(Context context, String query) {
        Bubble view = SearchHelper.buildBubble(context, query);
        String title = context.getString(R.string.bubble_search);
        return new Utterance(view, title);
    }

    /**
     * Expects a URI made by QueryUris.toUri. An action not listed here returns null, and NEW_TASK
     * is added only when an intent was built.
     */
    public static Intent buildIntent(String action, Uri uri) {
        String query = QueryUris.getQuery(uri);
        Intent intent = null;

        if (action.equals(ACTION_SEARCH_VIDEO)) {
            Uri parse = SearchUris.VIDEO.buildUpon().appendQueryParameter("search_query", query).build();
            intent = new Intent(Intent.ACTION_VIEW, parse);
        } else if (action.equals(ACTION_SEARCH_WIKI)) {
            // Wiki takes the query as a path segment, while video, pictures and apps take it as a
            // query parameter.
            Uri parse = SearchUris.WIKI.buildUpon().appendPath(query).build();
            intent = new Intent(Intent.ACTION_VIEW, parse);
        } else if (action.equals(ACTION_WEB_SEARCH)) {
            // Web search uses the system web search action with the query in the
            // SearchManager.QUERY extra rather than a fixed address.
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
        } else if (action.equals(ACTION_SEARCH_PICTURES)) {
            Uri parse = SearchUris.PICTURES.buildUpon().appendQueryParameter("q", query).build();
            intent = new Intent(Intent.ACTION_VIEW, parse);
        } else if (action.equals(ACTION_SEARCH_APP)) {
            Uri parse = SearchUris.APPS.buildUpon().appendQueryParameter("q", query).build();
            intent = new Intent(Intent.ACTION_VIEW, parse);
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    public static Bubble buildBubble(Context context, String query) {
        Uri uri = QueryUris.toUri(query);
        Bubble view = new Bubble(R.layout.bubble_search);
        // The content intent wraps an empty Intent with request code 0 and no flags.
        view.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        // Only video, wiki, web and pictures get buttons here; the app search action is not
        // offered in the bubble.
        view.setButtonIntent(R.id.bubble_btn_search_video, buildIntent(ACTION_SEARCH_VIDEO, uri));
        view.setButtonIntent(R.id.bubble_btn_search_wiki, buildIntent(ACTION_SEARCH_WIKI, uri));
        view.setButtonIntent(R.id.bubble_btn_web_search, buildIntent(ACTION_WEB_SEARCH, uri));
        view.setButtonIntent(R.id.bubble_btn_search_pictures, buildIntent(ACTION_SEARCH_PICTURES, uri));

        return view;
    }

}
