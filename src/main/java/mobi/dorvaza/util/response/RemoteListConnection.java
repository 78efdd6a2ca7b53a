/*
 * Deprecated counterpart of BubbleConnection for the item list. It binds to the service of a
 * RemoteListView and lets a caller block until it connects, then returns the RemoteItemList proxy.
 * ResponseView.buildRemoteList binds it, waits, reads rows and unbinds it, all in one call.
 */
package mobi.dorvaza.util.response;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;

import mobi.dorvaza.client.content.RemoteItemList;
import mobi.dorvaza.client.content.RemoteItemListStub;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.content.RemoteServiceConnection;

/**
 * A simple connection that blocks until the connection is open and provides access to the {@link RemoteItemList}.
 */
@Deprecated
final class RemoteListConnection extends RemoteServiceConnection {

    /**
     * Starts closed, opens on connect and closes on disconnect, so a new wait blocks again after
     * the service drops.
     */
    private final ConditionVariable ready = new ConditionVariable();

    protected RemoteListConnection(RemoteListView listView) {
        super(listView.getServiceIntent(), Context.BIND_AUTO_CREATE);
    }

    /**
     * The casts in onConnected and onDisconnected need the interface to be this RemoteItemList
     * proxy.
     */
    protected RemoteItemList toRemoteList(IBinder binder) {
        return RemoteItemListStub.asInterface(binder);
    }

    @Override
    protected void onConnected(IInterface binder) {
        open((RemoteItemList) binder);
    }

    protected void open(RemoteItemList remoteItemList) {
        ready.open();
    }

    @Override
    protected void onDisconnected(IInterface binder) {
        close((RemoteItemList) binder);
    }

    protected void close(RemoteItemList remoteItemList) {
        ready.close();
    }

    /**
     * Waits with no timeout, and reads getInterface only after the condition has opened.
     */
    public RemoteItemList awaitRemoteList() {
        ready.block();
        return (RemoteItemList) getInterface();
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return toRemoteList(binder);
    }

}
