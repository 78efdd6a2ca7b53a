/*
 * Lets a subclass choose which agent greets a new session, and turns that choice into the result
 * of the ordered broadcast.
 */
package mobi.dorvaza.client.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import mobi.dorvaza.base.PendingRequest;

/**
 * Answers the ordered WELCOME broadcast that welcome/WelcomeDispatcher sends to one receiver at a
 * time: the agent getAgentComponent names gets a WELCOME request, built against the broadcast's
 * session uri. It goes into the result extras as one PendingRequest, which is what
 * WelcomeResultReceiver reads (base/PendingRequestReceiver's list of builders under the same key
 * belongs to the share broadcast, not to this one). A null component leaves the result alone, so
 * the next receiver is asked.
 */
public abstract class AgentReceiver extends BroadcastReceiver {

    protected abstract ComponentName getAgentComponent(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = getAgentComponent(context);
        if (component != null) {
            PendingRequest request = new PendingRequest.Builder().setAction("mobi.dorvaza.intent.action.WELCOME")
                    .setComponent(component).build(intent.getData());
            // getResultExtras(true) creates the result bundle when the broadcast carries none, so
            // the put never lands on null. A later receiver in the order can still replace the
            // value under this key.
            getResultExtras(true).putParcelable("mobi.dorvaza.intent.extra.PENDING_REQUEST", request);
        }
    }
}
