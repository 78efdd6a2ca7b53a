/*
 * Answers two commands: loading one encyclopedia article by title, and searching by query. Both
 * run in the background once a network check passes. onCommand filters and hands off, and
 * onBackground routes by the same resource id to loadPage or searchWiki. These fetch JSON through
 * ApiClient, turn it into WikiData, and reply with cards built by WikiCards. When several results
 * come back, the pages travel inside the list bubble's intent under "WIKI_DATA_LIST", and
 * createListAdapter reads them back from there when the list is bound.
 */
package mobi.dorvaza.builtin.wiki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.builtin.search.SearchHelper;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

import org.json.JSONArray;

public class WikiAgent extends LegacyAgent {

    @Override
    protected void onCommand(Request request) {
        // getActiveNetworkInfo returns null when no network is active. The request then gets the
        // network error reply at once, and no background work is started.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            request.reply(getString(R.string.bubble_error_network));
            return;
        }

        // Any other resource id gets no reply here.
        switch (request.getResIdValue()) {
            case R.id.itm_wiki:
            case R.id.cmd_search_wiki:
                // A null response and code 0 are passed through. onBackground ignores both and
                // switches on the request's resource id again.
                runInBackground(request, null, 0);
                break;
        }
    }

    @Override
    protected void onBackground(Request request, Response response, int code) {
        switch (request.getResIdValue()) {
            case R.id.itm_wiki:
                loadPage(request);
                break;

            case R.id.cmd_search_wiki:
                searchWiki(request);
                break;
        }
    }

    private void loadPage(Request request) {
        try {
            // The extra must be a String title, as WikiListAdapter sets it. A wrong type or a null
            // title throws inside the try, and the user gets the generic service error instead.
            String articleName = (String)request.getExtraObject();
            Uri uri = ApiClient.buildUri(this, "/wiki/" + URLEncoder.encode(articleName, "UTF-8"));
            WikiData data = WikiData.fromJson(ApiClient.fetchJson(uri));
            request.reply(WikiCards.toUtterance(this, data));

        } catch (Exception ex) {
            ex.printStackTrace();
            request.reply(getText(R.string.error_service));
        }
    }

    private void searchWiki(Request cmd) {
        String query = cmd.getToken().findChild("Query").getText();
        // The fallback is built before the try so the catch block can still answer with a plain
        // search for the same query.
        Uri uri = ApiClient.buildUri(this, "/wiki", "query", query);
        Utterance fallback = SearchHelper.createUtterance(this, query);
        try {
            JSONArray json = ApiClient.fetchArray(uri);

            ArrayList<WikiData> pages = new ArrayList<WikiData>();
            for (int i = 0; i < json.length(); i++) {
                WikiData page = WikiData.fromJson(json.getJSONObject(i));
                pages.add(page);
            }

            // An empty result array gives one response with two parts: the search text and the
            // fallback.
            if (pages.isEmpty()) {
                Response response = cmd.createResponse();
                String noResultsText = getString(R.string.bubble_search);
                response.setValue(new Object[] { ContentBuilder.fromText(noResultsText), fallback });
                cmd.reply(response);
                return;
            }

            // Two separate responses go out in order, the article or list first and the fallback
            // second.
            Response articleResponse = cmd.createResponse();
            Response fallbackResponse = cmd.createResponse();

            // если найдена только одна статья, отдаётся статья, иначе - список статей;
            // вторым ответом всегда отдаётся fallback-поиск
            Utterance article;
            if (pages.size() == 1) {
                // только одна статья
                article = WikiCards.toUtterance(this, pages.get(0));
            } else {
                Bubble list = new Bubble(R.layout.bubble_wiki_list);
                // The key must match the one read in createListAdapter. For example, three pages
                // become a list bubble whose spoken text names all three titles.
                list.getViewIntent(android.R.id.list).putParcelableArrayListExtra("WIKI_DATA_LIST", pages);
                String speech = WikiCards.summarizeTitles(this, pages);
                article = new Utterance(list, speech);
            }

            articleResponse.setValue(article);
            fallbackResponse.setValue(fallback);

            cmd.reply(articleResponse);
            cmd.reply(fallbackResponse);
        } catch (Exception ex) {
            ex.printStackTrace();
            Response response = cmd.createResponse();
            response.setValue(fallback);
            cmd.reply(response);
        }
    }

    @Override
    protected BubbleListAdapter createListAdapter(Uri uri, Bundle extras) {
        // Reads back the pages that searchWiki stored under the same key in the list bubble's
        // intent.
        ArrayList<WikiData> data = extras.getParcelableArrayList("WIKI_DATA_LIST");
        return new WikiListAdapter(data);
    }
}
