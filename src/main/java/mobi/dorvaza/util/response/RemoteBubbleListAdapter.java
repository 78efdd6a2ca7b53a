/*
 * Backs a list view with bubbles held behind a binder: each row is drawn at once from a preview,
 * while a BubbleLoader posted to a background handler fetches the full bubble that later replaces
 * it. Rows are identified only by position, and binder failures become an empty count or an empty
 * row rather than exceptions. Each row view keeps its loader in a tag, so a recycled row cancels
 * the load it no longer needs, and cancelLoads clears both handlers' queues at once.
 */
package mobi.dorvaza.util.response;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.RemoteBubbleList;
import mobi.dorvaza.handler.HandlerFactory;
import mobi.dorvaza.ru.R;

/**
 * Adapter over a {@link RemoteBubbleList}; full bubbles are loaded in the background.
 */
final class RemoteBubbleListAdapter extends BaseAdapter {

    /**
     * Accessed directly by BubbleLoader, which runs on the loader thread.
     */
    final RemoteBubbleList remoteBubbles;

    /**
     * Supplies the inflater and the bubble argument passed to createListItemView.
     */
    final BubbleListActivity activity;

    /**
     * Main-thread handler; its queue is emptied by cancelLoads together with the loader queue.
     */
    final Handler uiHandler;

    /**
     * One queue of BubbleLoader tasks shared by all rows.
     */
    private final Handler loaderHandler;

    public RemoteBubbleListAdapter(BubbleListActivity activity, RemoteBubbleList remoteBubbles) {
        this.activity = activity;

        this.remoteBubbles = remoteBubbles;

        this.uiHandler = new Handler(Looper.getMainLooper());

        loaderHandler = HandlerFactory.newHandler("remote_list", null);
    }

    @Override
    public int getCount() {
        // A binder failure is reported as an empty list.
        int size;
        try {
            size = remoteBubbles.getCount();
        } catch (RemoteException ignore) {
            size = 0;
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position; bubbles are fetched per view in getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same id can name a different bubble after the remote list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // A recycled view may still have a queued loader. Removing it stops a bubble being fetched
        // for a row that is no longer shown.
        if (convertView != null) {
            final Runnable task = (Runnable) convertView.getTag(R.id.tag_loader);
            if (task != null) {
                loaderHandler.removeCallbacks(task);
            }
        }

        // A fresh view is always inflated; convertView is used only to cancel its loader.
        View view = inflater.inflate(R.layout.bubble_list_item, parent, false);

        ViewGroup content = (ViewGroup) view.findViewById(android.R.id.content);
        try {
            // The full bubble is queued first. The preview fills the row now and is swapped out
            // when BubbleViewUpdater runs.
            BubbleLoader loader = new BubbleLoader(this, position, content);
            loaderHandler.post(loader);
            // The tag lets a later getView that gets this view back as convertView cancel this
            // loader.
            view.setTag(R.id.tag_loader, loader);

            // Fetched after the loader is posted, so a RemoteException here still leaves the full
            // load queued and tagged on the view.
            Bubble viewItem = remoteBubbles.getPreview(position);
            View itemView = viewItem.createListItemView(activity, content, activity.bubble);
            content.addView(itemView);
            return view;
        } catch (RemoteException ignore) {
           // The row stays empty: a list view takes no null row.
           return view;
        }
    }

    /**
     * Drops queued background loads and any view updates already posted to the main thread.
     */
    public void cancelLoads() {
        // A null token removes every pending callback and message from each handler.
        uiHandler.removeCallbacksAndMessages(null);
        loaderHandler.removeCallbacksAndMessages(null);
    }
}
