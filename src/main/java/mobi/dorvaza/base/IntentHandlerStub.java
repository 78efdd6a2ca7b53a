/*
 * Registers itself as the local IntentHandler, so asInterface returns the object itself and
 * sendIntent runs as a plain method call.
 */
package mobi.dorvaza.base;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder side of an IntentHandler. Sessions run in the app's own process, so the interface is
 * always the local one.
 */
public abstract class IntentHandlerStub extends Binder implements IntentHandler {
    private static final String DESCRIPTOR = "mobi.dorvaza.base.IntentHandler";

    protected IntentHandlerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IntentHandler asInterface(IBinder binder) {
        // A binder from another process has no local interface, so this returns null for it, just
        // as for a null binder.
        return binder == null ? null : (IntentHandler) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
