/*
 * Fetches the bubble at one position from the adapter's remote list, then posts a
 * BubbleViewUpdater to the adapter's UI handler, which renders it into the given parent.
 */
package mobi.dorvaza.util.response;

import android.os.RemoteException;
import android.view.ViewGroup;

import mobi.dorvaza.client.content.Bubble;

class BubbleLoader implements Runnable {

    final RemoteBubbleListAdapter adapter;

    private final int position;

    private final ViewGroup parent;

    public BubbleLoader(RemoteBubbleListAdapter adapter, int position, ViewGroup parent) {
        this.adapter = adapter;
        this.position = position;
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            Bubble item = adapter.remoteBubbles.getBubble(position);
            adapter.uiHandler.post(new BubbleViewUpdater(adapter, parent, item));
        } catch (RemoteException e) {
            // On a RemoteException nothing is posted, so the parent keeps what it already shows.
            e.printStackTrace();
        }
    }
}
