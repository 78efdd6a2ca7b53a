/*
 * Builds a RemoteViews into a view and makes it the container's only child. RemoteViewsLoader
 * posts it to the adapter's UI handler after fetching the item views, so it runs on that handler's
 * thread.
 */
package mobi.dorvaza.util.response;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

class RemoteViewsApplier implements Runnable {

    final RemoteItemListAdapter adapter;
    private final ViewGroup container;
    private final RemoteViews views;

    public RemoteViewsApplier(final RemoteItemListAdapter adapter, final ViewGroup container, final RemoteViews views) {
        this.adapter = adapter;
        this.container = container;
        this.views = views;
    }

    @Override
    public void run() {
        // apply builds a new view hierarchy on each run, using the adapter's activity as context
        // and the container as parent.
        View view = views.apply(adapter.activity, container);
        container.removeAllViews();
        container.addView(view);
    }
}
