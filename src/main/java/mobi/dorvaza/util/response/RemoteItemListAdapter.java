/*
 * Feeds a list view with rows drawn from RemoteViews fetched over a binder from a RemoteItemList.
 * The constructor checks once whether the list is ready. If it is, each row first shows the list's
 * placeholder and a RemoteViewsLoader is posted to a dedicated loader thread, with uiHandler bound
 * to the main looper. If it is not, item views are fetched on the calling thread. Each row keeps
 * its pending loader under R.id.tag_loader so that a recycled row can cancel it, and cancelLoads
 * empties both handlers.
 */
package mobi.dorvaza.util.response;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;

import mobi.dorvaza.client.content.RemoteItemList;
import mobi.dorvaza.handler.HandlerFactory;
import mobi.dorvaza.ru.R;

/**
 * Provides access to the data within {@link #remoteList}.
 */
@Deprecated
final class RemoteItemListAdapter extends BaseAdapter {

    /**
     * Read by getCount and getView on every call, so rows always follow the remote list's current
     * contents.
     */
    final RemoteItemList remoteList;

    /**
     * Supplies the layout inflater and the context each RemoteViews is applied in.
     */
    final RemoteListActivity activity;

    /**
     * Fixed at construction. When false, both handlers are null and items load synchronously.
     */
    private final boolean useRemote;

    /**
     * Bound to the main looper, so runnables posted to it run on the thread that may touch views;
     * cancelLoads clears it.
     */
    final Handler uiHandler;

    /**
     * A handler from HandlerFactory named "remote_list". Each getView posts one loader to it, and
     * a recycled row's loader is removed from it.
     */
    private final Handler loaderHandler;

    public RemoteItemListAdapter(RemoteListActivity activity, RemoteItemList remoteList) {
        this.activity = activity;

        this.remoteList = remoteList;

        // A binder failure here means items load synchronously for the adapter's whole life.
        this.useRemote = RemoteListActivity.isReady(this.remoteList);

        this.uiHandler = useRemote ? new Handler(Looper.getMainLooper()) : null;
        this.loaderHandler = useRemote ? HandlerFactory.newHandler("remote_list", null) : null;
    }

    @Override
    public int getCount() {
        // A binder failure is reported as an empty list.
        int size;
        try {
            // The count is read from the remote list on each call and never cached.
            size = remoteList.getCount();
        } catch (RemoteException ignore) {
            size = 0;
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        // The position itself stands for the item, so getItem and getItemId both return the index,
        // e.g. 3 for row 3.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // The loader tag is set only when useRemote is true, so loaderHandler is only reached when
        // it exists.
        if (convertView != null) {
            final Runnable task = (Runnable) convertView.getTag(R.id.tag_loader);
            if (task != null) {
                // Without this removal, a loader queued for a row that scrolled away would still
                // run and fetch an item that is no longer shown.
                loaderHandler.removeCallbacks(task);
            }
        }

        // A fresh view is always inflated; convertView is used only to cancel its loader.
        View view = inflater.inflate(R.layout.bubble_list_item, parent, false);

        // Item views go into the row layout's android.R.id.content container, which is also the
        // loader's target.
        ViewGroup content = (ViewGroup) view.findViewById(android.R.id.content);
        try {
            RemoteViews viewItem;
            if (useRemote) {
                // The placeholder fills the row now, and RemoteViewsLoader replaces it from the
                // loader thread.
                RemoteViewsLoader loader = new RemoteViewsLoader(this, position, content);
                loaderHandler.post(loader);
                view.setTag(R.id.tag_loader, loader);
                viewItem = remoteList.getPlaceholderViews(position);
            } else {
                // Fetched synchronously over the binder on the calling thread.
                viewItem = remoteList.getItemViews(position);
            }
            // apply inflates the RemoteViews in the activity's context. If either binder call
            // above throws, control skips these lines and the row is returned with nothing in it.
            View itemView = viewItem.apply(activity, content);
            content.addView(itemView);
            return view;
        } catch (RemoteException ignore) {
            // ignore
        }

        // The row stays empty: a list view takes no null row.
        return view;
    }

    /**
     * Does nothing without background loading, because there are no handlers then.
     */
    public void cancelLoads() {
        // A null token removes every pending runnable and message, so neither the loader thread
        // nor the main looper touches the list after this.
        if (useRemote) {
            uiHandler.removeCallbacksAndMessages(null);
            loaderHandler.removeCallbacksAndMessages(null);
        }
    }
}
