/*
 * Answers free-text queries by asking a remote search endpoint and turning its typed answer into
 * chat bubbles. onCommand checks for an active network and either replies with an error or moves
 * the work to onBackground. onBackground fetches JSON and branches on its type: a WolframAlpha pod
 * view, one wiki card or a wiki list, a plain robot reply, or a search bubble. Any exception
 * during the fetch or the parse falls back to a search bubble with introductory text.
 * createListAdapter rebuilds the wiki list from the array that onBackground put into the bubble's
 * view intent.
 */
package mobi.dorvaza.builtin.catchall;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.builtin.search.SearchHelper;
import mobi.dorvaza.builtin.wiki.WikiCards;
import mobi.dorvaza.builtin.wiki.WikiData;
import mobi.dorvaza.builtin.wiki.WikiListAdapter;
import mobi.dorvaza.builtin.wolframalpha.PodViewBuilder;
import mobi.dorvaza.builtin.wolframalpha.WolframPod;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;
import mobi.dorvaza.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatchAllAgent extends LegacyAgent
{
  /**
   * Generated once when the class loads and sent as the id parameter with every query, so all
   * queries from one process share it.
   */
  private static final String instanceId = UUID.randomUUID().toString();

  @Override
  protected void onCommand(Request theRequest)
  {
    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connManager.getActiveNetworkInfo();
    // Without an active network no fetch is attempted, and the network error text is the reply.
    if(network==null)
    {
      theRequest.reply(getString(R.string.bubble_error_network));
    }
    else
    {
      // The fetch itself happens in onBackground, which does not read the response or code
      // arguments.
      runInBackground(theRequest,null,0);
    }
  }

  @Override
  protected void onBackground(Request theRequest,Response theResponse,int theCode)
  {
    final int version = AppUtils.getVersionCode(this);
    String query = theRequest.getToken().getText();
    // The s parameter names the three answer sources. The branches below handle these three types,
    // and any other type gets a search bubble.
    Uri uri = ApiClient.buildUri(this,"search","query",query,"id",instanceId,"v",version,"s",new String[]{"robot","wolframalpha","wiki"});
    try
    {
      // A missing type or meta key throws JSONException, which the catch below turns into a search
      // bubble with text.
      JSONObject o = ApiClient.fetchJson(uri);
      String type = o.getString("type");
      JSONObject meta = o.getJSONObject("meta");
      if("wolframalpha".equals(type))
      {
        JSONArray pods = meta.getJSONArray("pods");
        theRequest.reply(PodViewBuilder.buildViews(this,WolframPod.parse(pods)));
      }
      else if("wiki".equals(type))
      {
        JSONArray dataArray = meta.getJSONArray("data");
        ArrayList<WikiData>wikiDataList = new ArrayList<WikiData>(dataArray.length());
        // getJSONObject throws if an element is not an object. That exception leaves the loop, and
        // the whole wiki answer is replaced by the search fallback.
        for(int i=0;i<dataArray.length();++i)
        {
          JSONObject obj = dataArray.getJSONObject(i);
          WikiData data = WikiData.fromJson(obj);
          wikiDataList.add(data);
        }
        // An empty data array gets the same reply as an error: search text plus bubble.
        if(wikiDataList.isEmpty())
        {
          theRequest.reply(createSearchBubbleResponse(theRequest,query,true));
        }
        else
        {
          // Two replies go out in order: the understood answer first, then a search bubble without
          // text as a clarification.
          Response understoodResp = theRequest.createResponse();
          Response clarificationResp = createSearchResponse(theRequest,query);
          if(wikiDataList.size()==1)
          {
            //  Exactly one item = single wiki card
            WikiData data = wikiDataList.get(0);
            Utterance utterance = WikiCards.toUtterance(this,data);
            understoodResp.setValue(utterance);
          }
          else
          {
            //  Several wiki items = list bubble
            Bubble bubble = new Bubble(R.layout.bubble_wiki_list);
            Intent intent = bubble.getViewIntent(android.R.id.list);
            // createListAdapter reads the list back under this same key, so the two keys must stay
            // equal.
            intent.putParcelableArrayListExtra("WIKI_DATA_LIST",wikiDataList);
            String sayText = WikiCards.summarizeTitles(this,wikiDataList);
            Utterance utterance = new Utterance(bubble,sayText);
            understoodResp.setValue(utterance);
          }
          theRequest.reply(understoodResp);
          theRequest.reply(clarificationResp);
        }
      }
      else if("robot".equals(type))
      {
        String answer = meta.getString("reply");
        Response resp = theRequest.createResponse();
        resp.setValue(answer);
        theRequest.reply(resp);
      }
      else
      {
        // Unknown types get the bare search bubble, without the introductory text used for errors.
        theRequest.reply(createSearchResponse(theRequest,query));
      }
    }
    catch(Exception e)
    {
      // Catching Exception covers failures from fetchJson, the JSON accessors and parsing alike.
      theRequest.reply(createSearchBubbleResponse(theRequest,query,true));
    }
  }

  @Override
  protected BubbleListAdapter createListAdapter(Uri theBubbleDataUri,Bundle theArgs)
  {
    // The key must match the one set in onBackground.
    ArrayList<WikiData>data = theArgs.getParcelableArrayList("WIKI_DATA_LIST");
    // The list is passed to WikiListAdapter exactly as read from theArgs.
    return new WikiListAdapter(data);
  }

  private Response createSearchResponse(Request theRequest,String theQuery)
  {
    return createSearchBubbleResponse(theRequest,theQuery,false);
  }

  /**
   * When theShowText is true, the bubble_search text is placed before the bubble. When false, the
   * bubble is sent alone.
   */
  private Response createSearchBubbleResponse(Request theRequest,String theQuery,boolean theShowText)
  {
    Response result = theRequest.createResponse();
    Bubble searchBubble = SearchHelper.buildBubble(this,theQuery);
    if(theShowText)
    {
      result.setValue(new Object[]{getString(R.string.bubble_search),searchBubble});
    }
    else
    {
      result.setValue(searchBubble);
    }
    return result;
  }

}
