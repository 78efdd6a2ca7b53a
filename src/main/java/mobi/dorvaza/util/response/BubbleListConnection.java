/*
 * Service connection for BubbleListActivity. It binds with the service intent of the activity's
 * bubble, and on connect it installs a RemoteBubbleListAdapter over the remote list as the
 * activity's list adapter. On disconnect it cancels that adapter's loads and clears the list.
 */
package mobi.dorvaza.util.response;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import mobi.dorvaza.client.content.RemoteBubbleList;
import mobi.dorvaza.client.content.RemoteBubbleListStub;
import mobi.dorvaza.content.RemoteServiceConnection;

public final class BubbleListConnection extends RemoteServiceConnection {

    final BubbleListActivity activity;

    /**
     * Reads activity.bubble, so the activity must set that field before creating this connection.
     */
    protected BubbleListConnection(BubbleListActivity activity) {
        super(activity.bubble.getServiceIntent(), Context.BIND_AUTO_CREATE);
        this.activity = activity;
    }

    protected RemoteBubbleList toBubbleList(IBinder binder) {
        return RemoteBubbleListStub.asInterface(binder);
    }

    @Override
    protected void onConnected(IInterface binder) {
        onBubbleListConnected((RemoteBubbleList) binder);
    }

    /**
     * Each connect builds a new adapter, so a reconnect replaces the rows instead of reusing the
     * old adapter.
     */
    protected void onBubbleListConnected(RemoteBubbleList remoteList) {
        RemoteBubbleListAdapter adapter = new RemoteBubbleListAdapter(activity, remoteList);
        activity.setListAdapter(adapter);
    }

    @Override
    protected void onDisconnected(IInterface binder) {
        onBubbleListDisconnected((RemoteBubbleList) binder);
    }

    protected void onBubbleListDisconnected(RemoteBubbleList remoteList) {
        // Expects the adapter installed by onBubbleListConnected to still be there; the
        // cancelLoads call fails if the list has no adapter.
        RemoteBubbleListAdapter adapter = (RemoteBubbleListAdapter) activity.getListAdapter();
        adapter.cancelLoads();
        activity.setListAdapter(null);
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return toBubbleList(binder);
    }
}
