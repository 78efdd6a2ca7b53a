/*
 * Binds the remote list service named by a RemoteListView's service intent, and turns its binder
 * into a RemoteItemList through RemoteItemListStub. Every connection sets a new
 * RemoteItemListAdapter on the RemoteListActivity. A disconnection cancels that adapter's loads
 * and leaves the list without an adapter. The activity is the only state the class keeps.
 */
package mobi.dorvaza.util.response;

import mobi.dorvaza.client.content.RemoteItemList;
import mobi.dorvaza.client.content.RemoteItemListStub;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.content.RemoteServiceConnection;

import android.content.Context;
import android.os.IBinder;

/**
 * Binds the remote list service and installs a fresh adapter whenever the interface becomes
 * available.
 */
public final class RemoteListActivityConnection extends RemoteServiceConnection<RemoteItemList> {

    final RemoteListActivity activity;

    protected RemoteListActivityConnection(RemoteListActivity activity, RemoteListView view) {
        // BIND_AUTO_CREATE has the system create the service, if it is not running, for as long as
        // the binding lasts.
        super(view.getServiceIntent(), Context.BIND_AUTO_CREATE);
        this.activity = activity;
    }

    @Override
    protected RemoteItemList asInterface(IBinder service) {
        // Converts the raw IBinder into the typed interface that onConnected and onDisconnected
        // receive.
        return RemoteItemListStub.asInterface(service);
    }

    @Override
    protected void onConnected(RemoteItemList remoteItemList) {
        // Each attach builds a new adapter, so nothing carries over from an earlier binding.
        RemoteItemListAdapter adapter = new RemoteItemListAdapter(activity, remoteItemList);
        activity.setListAdapter(adapter);
    }

    /**
     * Relies on onConnected having installed a RemoteItemListAdapter; loads are cancelled before
     * the adapter is removed.
     */
    @Override
    protected void onDisconnected(RemoteItemList remoteItemList) {
        ((RemoteItemListAdapter) activity.getListAdapter()).cancelLoads();
        // With no adapter, no row goes on asking the vanished service for views.
        activity.setListAdapter(null);
    }
}
