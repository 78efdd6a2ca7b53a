/*
 * Fetches the RemoteViews for one list position through the adapter's remote list. It then posts a
 * RemoteViewsApplier to the adapter's UI handler, so the view is built there rather than on the
 * loading thread. If the cross-process call fails with a RemoteException, the stack trace is
 * printed, nothing is posted and the container keeps its current views.
 */
package mobi.dorvaza.util.response;

import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.RemoteViews;

class RemoteViewsLoader implements Runnable{

    final RemoteItemListAdapter adapter;
    private final int position;
    private final ViewGroup container;

    public RemoteViewsLoader(final RemoteItemListAdapter adapter, final int position, final ViewGroup container) {
        this.adapter = adapter;
        this.position = position;
        this.container = container;
    }

    @Override
    public void run() {
        try {
            RemoteViews rv = adapter.remoteList.getItemViews(position);
            adapter.uiHandler.post(new RemoteViewsApplier(adapter, container, rv));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
