/*
 * Each method starts a new HandlerThread and builds a Handler on its looper. The gated variant can
 * forward every message to another Handler once the gate opens.
 */
package mobi.dorvaza.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class HandlerFactory {
    public static GatedHandler newGatedHandler(String name, Handler.Callback callback) {
        Looper target = startLooper(name);
        return new GatedHandler(target, callback);
    }

    public static GatedHandler newGatedHandlerFromTarget(String name, Handler target) {
        // Messages wait on the new thread while the gate is held, then ForwardingCallback copies
        // them to the target.
        return newGatedHandler(name, new ForwardingCallback(target));
    }

    public static Handler newHandler(String name, Handler.Callback callback) {
        Looper target = startLooper(name);
        return new Handler(target, callback);
    }

    public static Looper startLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper blocks until the thread has prepared its looper. The thread keeps running
        // until that looper is quit.
        return thread.getLooper();
    }
}
