/*
 * Turns search commands into Android activity launches and short replies. onCommand sends each
 * matched command to one of three handlers. searchViaEngine falls back to searchWeb when no engine
 * has a URL template. searchWeb leaves intent building to SearchHelper.buildIntent and picks the
 * action from the category token. The query is taken from the command's "Query" token, which
 * searchWeb can also find in the request extras.
 */
package mobi.dorvaza.builtin.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.ru.R;

/**
 * Built-in agent for search commands. onCommand routes by the resource id of the matched command,
 * and ids not listed get no reply at all.
 */
public class SearchAgent extends LegacyAgent {

    @Override
    protected void onCommand(Request request) {
        switch (request.getResIdValue()) {
            case R.id.cmd_search:
                searchWeb(request);
                break;
            case R.id.cmd_search_price:
                searchPrices(request);
                break;
            case R.id.cmd_search_via:
                searchViaEngine(request);
                break;
        }
    }

    /**
     * Uses the first parsed engine whose urlTemplate is non-empty; any engines after it are
     * ignored.
     */
    private void searchViaEngine(Request request) {
        Token command = request.getToken();
        Token queryToken = command.find("Query");
        Token engineArrayToken = command.find("SearchEngine");
        ArrayList<SearchEngine> engines = new SearchEngineParser().parse(engineArrayToken);
        String query = queryToken.getSource();

        SearchEngine searchEngine = null;
        for (SearchEngine e : engines) {
            if (e.urlTemplate != null && e.urlTemplate.length() > 0) {
                searchEngine = e;
                break;
            }
        }

        // With no usable engine, the request is handled as a plain web search instead.
        if (searchEngine == null) {
            searchWeb(request);
        } else {
            String title = getString(R.string.bubble_launcher_site) + " " + searchEngine.id;
            // The reply is sent before the URL is built, so it goes out even when encoding fails
            // below.
            request.reply(title);

            try {
                // Every "%s" in the template is replaced by the form-encoded query. For example,
                // "red apple" becomes "red+apple", so a template ending in "?q=%s" yields
                // "?q=red+apple".
                String url = searchEngine.urlTemplate.replace("%s", URLEncoder.encode(query, "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    private void searchWeb(Request request) {
        Response response = request.createResponse();

        Token command = request.getToken();
        Token queryToken = command.find("Query");
        Token categoryToken = command.find("Category");

        // Without a Query token, the query comes from the request extras as a parcelable Token.
        // With one, the token is stored in the response under "Query" at index 0.
        if (queryToken == null) {
            Bundle extras = request.getExtras();
            queryToken = (Token) extras.getParcelable("Query");
        } else {
            response.putParcelable(0, "Query", queryToken);
        }

        String query = queryToken.getSource();
        // The query is packed into a URI that SearchHelper.buildIntent unpacks again with
        // QueryUris.getQuery.
        Uri uri = QueryUris.toUri(query);
        String action;
        // Category values: 1 wiki, 2 pictures, 3 video, 4 apps, anything else web
        switch (categoryToken == null ? 0 : categoryToken.getIntValue()) {
            case 1:
                action = SearchHelper.ACTION_SEARCH_WIKI;
                response.setValue(getString(R.string.search_action_wiki));
                break;
            case 2:
                action = SearchHelper.ACTION_SEARCH_PICTURES;
                response.setValue(getString(R.string.search_action_pictures));
                break;
            case 3:
                action = SearchHelper.ACTION_SEARCH_VIDEO;
                response.setValue(getString(R.string.search_action_video));
                break;
            case 4:
                action = SearchHelper.ACTION_SEARCH_APP;
                response.setValue(getString(R.string.search_action_app));
                break;
            default:
                action = SearchHelper.ACTION_WEB_SEARCH;
                response.setValue(getString(R.string.search_action_web));
        }

        // The activity is started before the reply is sent, which is the reverse of the order in
        // searchViaEngine. A missing category token counts as 0 and takes the web search branch.
        Intent intent = SearchHelper.buildIntent(action, uri);
        startActivity(intent);
        request.reply(response);
    }

    private void searchPrices(Request request) {
        // Replies first, then opens the price page with the raw query as the "text" parameter,
        // which Uri.Builder encodes.
        request.reply(getString(R.string.bubble_search_prices));

        Token query = request.getToken().find("Query");
        Uri uri = SearchUris.PRICES.buildUpon().appendQueryParameter("text", query.getSource()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
