/*
 * Adapter behind the multi-result list bubble. Each row shows a title and snippet, and tapping it
 * sends a COMMAND back to WikiAgent with resId itm_wiki and the title as extra, which opens that
 * article.
 */
package mobi.dorvaza.builtin.wiki;

import java.util.ArrayList;

import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleListAdapter;
import mobi.dorvaza.ru.R;

public class WikiListAdapter extends BubbleListAdapter {

    /**
     * Holds the caller's list directly, the one WikiAgent read from the bind extras.
     */
    private ArrayList<WikiData> items;

    public WikiListAdapter(ArrayList<WikiData> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Bubble getBubble(int position) {
        // Builds a new Bubble on every call; nothing is cached.
        return createBubble(position);
    }

    @Override
    public Bubble createBubble(int position) {
        WikiData data = items.get(position);

        Bubble view = new Bubble(R.layout.itm_wiki);
        view.setText(R.id.wiki_title, data.title);
        view.setText(R.id.wiki_text, data.snippet);

        view.getClickAction()
            .setExtra(data.title)
            .setAction("mobi.dorvaza.intent.action.COMMAND")
            .setResId(R.id.itm_wiki)
            .setComponent(WikiAgent.class);

        return view;
    }
}
