/*
 * Finds which agent would take a macro's input by asking the dispatcher service, then completes
 * the bubble. startLookup runs run on a new thread because run binds to DispatcherService and
 * blocks until onConnected opens the gate. The first request the dispatcher returns gives the
 * component, or null when none match. The finished response is then sent to the session.
 */
package mobi.dorvaza.builtin.macro;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.IBinder;

import java.util.List;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherService;

class MacroResolver extends ServiceBinding implements Runnable {
    final MacroBubble bubble;
    /**
     * Opened on connect and closed on disconnect. block() has no timeout, so the lookup thread
     * waits until a connection arrives.
     */
    private final ConditionVariable ready = new ConditionVariable();
    private boolean speakResult;

    @Override
    protected void onConnected(IBinder service) {
        openGate((DispatcherBinder) service);
    }

    @Override
    protected void onDisconnected(IBinder service) {
        closeGate((DispatcherBinder) service);
    }

    protected MacroResolver(MacroBubble bubble, boolean speakResult) {
        // The bind intent carries the session URI as its data and targets DispatcherService
        // directly.
        super(new Intent(null, bubble.session.getUri()).setClass(bubble.context, DispatcherService.class),
                Context.BIND_AUTO_CREATE);
        this.bubble = bubble;
        this.speakResult = speakResult;
    }

    protected void openGate(DispatcherBinder service) {
        ready.open();
    }

    protected void closeGate(DispatcherBinder service) {
        ready.close();
    }

    @Override
    public void run() {
        bind(bubble.context);
        ready.block();

        // Ask the dispatcher which agent would take the macro's input
        DispatcherBinder service = (DispatcherBinder) asBinder();
        PendingInput input = new PendingInput(bubble.session.getUri(), bubble.input);
        List<PendingRequest> requests = service.findRequests(input);

        // Unbinding happens before the response is built. Only the returned list is used after
        // this point.
        unbind(bubble.context);

        // The first request is taken as the handler. MacroBubble treats a catch-all match the same
        // as no match.
        PendingRequest top = requests.isEmpty() ? null : requests.get(0);
        bubble.component = top != null ? top.getComponent() : null;

        Response response = bubble.buildResponse(speakResult);
        bubble.session.sendResponse(response);
    }

    public void startLookup() {
        new Thread(this).start();
    }
}
