/*
 * Binds to the service named by an intent and lets a caller block until it connects, then returns
 * the remote bubble list proxy. The ready condition opens on connect and closes on disconnect, so
 * after the service drops, a new wait blocks again until the next connect.
 */
package mobi.dorvaza.util.response;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;

import mobi.dorvaza.client.content.RemoteBubbleList;
import mobi.dorvaza.client.content.RemoteBubbleListStub;
import mobi.dorvaza.content.RemoteServiceConnection;

/**
 * A simple connection that blocks until the connection is open and provides access to the {@link RemoteBubbleList}.
 */
final class BubbleConnection extends RemoteServiceConnection {

    /**
     * Starts closed, so awaitBubbleList blocks until the first onConnected call.
     */
    private final ConditionVariable ready = new ConditionVariable();

    protected BubbleConnection(Intent intent) {
        super(intent, Context.BIND_AUTO_CREATE);
    }

    /**
     * The casts in onConnected and onDisconnected need the interface to be this RemoteBubbleList
     * proxy.
     */
    protected RemoteBubbleList toBubbleList(IBinder binder) {
        return RemoteBubbleListStub.asInterface(binder);
    }

    @Override
    protected void onConnected(IInterface binder) {
        open((RemoteBubbleList) binder);
    }

    protected void open(RemoteBubbleList bubbleList) {
        ready.open();
    }

    @Override
    protected void onDisconnected(IInterface binder) {
        close((RemoteBubbleList) binder);
    }

    protected void close(RemoteBubbleList bubbleList) {
        ready.close();
    }

    /**
     * Waits with no timeout, and reads getInterface only after ready has opened.
     */
    public RemoteBubbleList awaitBubbleList() {
        ready.block();
        return (RemoteBubbleList) getInterface();
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return toBubbleList(binder);
    }

}
