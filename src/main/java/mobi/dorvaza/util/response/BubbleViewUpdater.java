/*
 * Renders a fetched bubble as a list row and replaces whatever the row's container held;
 * BubbleLoader posts it to the adapter's UI handler.
 */
package mobi.dorvaza.util.response;

import android.view.View;
import android.view.ViewGroup;

import mobi.dorvaza.client.content.Bubble;

class BubbleViewUpdater implements Runnable {

    final RemoteBubbleListAdapter adapter;

    private final ViewGroup parent;

    private final Bubble bubble;

    public BubbleViewUpdater(RemoteBubbleListAdapter adapter, ViewGroup parent, Bubble bubble) {
        this.adapter = adapter;
        this.parent = parent;
        this.bubble = bubble;
    }

    @Override
    public void run() {
        // The activity's own bubble becomes the parent bubble of the row, the same role
        // ExpandableBubble plays for its previews.
        View view = bubble.createListItemView(adapter.activity, parent, adapter.activity.bubble);
        // Clearing first keeps exactly one row view in the container, even when the row is updated
        // again.
        parent.removeAllViews();
        parent.addView(view);
    }
}
