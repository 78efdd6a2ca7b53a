/*
 * Registers the object as its own local interface under the descriptor, so asInterface on its
 * binder returns the object itself. A null binder gives null, and so does a binder with no local
 * interface under that descriptor.
 */
package mobi.dorvaza.client.content;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder side of a RemoteBubbleList. Agents run in the app's own process, so the interface is
 * always the local one.
 */
public abstract class RemoteBubbleListStub extends Binder implements RemoteBubbleList {
    private static final String DESCRIPTOR = "mobi.dorvaza.client.content.RemoteBubbleList";

    protected RemoteBubbleListStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static RemoteBubbleList asInterface(IBinder binder) {
        return binder == null ? null : (RemoteBubbleList) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
