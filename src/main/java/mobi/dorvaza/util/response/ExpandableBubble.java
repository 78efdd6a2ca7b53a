/*
 * Wraps a bubble together with a preview of its remote list. When the bubble declares a list slot,
 * the constructor binds to the bubble's service and blocks until it connects. It then copies at
 * most five items, notes whether more exist, and unbinds. createView later renders the bubble,
 * puts the previews into its list slot, and adds a "more" row that opens BubbleListActivity.
 */
package mobi.dorvaza.util.response;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleCallback;
import mobi.dorvaza.client.content.RemoteBubbleList;
import mobi.dorvaza.ru.R;

class ExpandableBubble {

    private final Bubble bubble;

    /**
     * True only when the remote count was larger than the number of previews read.
     */
    private boolean hasMore;

    /**
     * Stays null when the bubble has no list slot, and createView then renders the bubble alone.
     */
    private List<Bubble> previews;

    public ExpandableBubble(Context context, Bubble bubble) {
        this.bubble = bubble;
        // A negative list view id marks a bubble without a list slot, so no service is contacted.
        if (bubble.getListViewId() >= 0) {
            loadPreviews(context, bubble);
        }
    }

    /**
     * Load a bubble preview. The preview holds first 5 items from the {@link RemoteBubbleList remote list}. In case
     * the remote listeners provides more items, we provide a link to the {@link BubbleListActivity list activity}.
     */
    private void loadPreviews(Context context, Bubble bubble) {
        BubbleConnection connection = new BubbleConnection(bubble.getServiceIntent());
        try {
            // A failed bind throws IllegalArgumentException out of the constructor; the finally
            // block still unbinds.
            if (connection.bind(context)) {
                previews = new ArrayList<Bubble>(5);
                // Blocks the constructing thread until the service connects.
                final RemoteBubbleList remoteList = connection.awaitBubbleList();
                final int previewItemsCount = 5;
                // A count of 8 gives 5 previews and hasMore true, a count of 3 gives 3 previews
                // and false, and 0 leaves previews empty, so createView adds nothing.
                final int displayItemsCount = Math.min(remoteList.getCount(), previewItemsCount);
                for (int index = 0; index < displayItemsCount; index++) {
                    Bubble viewItem = remoteList.getBubble(index);
                    previews.add(viewItem);
                }
                hasMore = displayItemsCount < remoteList.getCount();
            } else {
                throw new IllegalArgumentException();
            }
        } catch (RemoteException e) {
            // After a RemoteException, previews keeps the items read so far and hasMore stays
            // false.
            e.printStackTrace();
        } finally {
            connection.unbind(context);
        }
    }

    /**
     * ResponseView calls this and setListener on every render, just before createView.
     */
    public void setUri(Uri uri) {
        this.bubble.setUri(uri);
    }

    public void setListener(BubbleCallback listener) {
        this.bubble.setCallback(listener);
    }

    public View createView(Context context, ViewGroup parent) {
        View view = bubble.createView(context, parent);

        if (previews != null && !previews.isEmpty()) {
            // Reached only when previews were loaded, which means the list view id is not
            // negative.
            ViewGroup body = (ViewGroup) view.findViewById(bubble.getListViewId());

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup list = (ViewGroup) inflater.inflate(R.layout.bubble_list_in, body, false);
            assert list != null;

            for (Bubble previewItem : previews) {
                // Each preview gets its own bubble_list_item wrapper, with this bubble as its
                // parent.
                ViewGroup previewView = (ViewGroup) inflater.inflate(R.layout.bubble_list_item, list, false);
                assert previewView != null;
                View previewWrapper = previewItem.createListItemView(context, previewView, bubble);
                previewView.addView(previewWrapper);
                list.addView(previewView);
            }

            if (hasMore) {
                View moreView = inflater.inflate(R.layout.bubble_list_more, list, false);
                assert moreView != null;
                // The "more" row opens the full list of this bubble, not of a preview item.
                moreView.setOnClickListener(new BubbleOpenListener(context, this.bubble));
                list.addView(moreView);
            }

            body.addView(list);
        }

        return view;
    }

}
