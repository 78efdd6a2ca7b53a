/*
 * Handles the result of one welcome broadcast for the component it was made with. An OK result
 * holding a pending request sends that request through the dispatcher's session. An OK result
 * without one, or a cancel, removes the component from the dispatcher's list and dispatches to the
 * next.
 */
package mobi.dorvaza.welcome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.util.Logger;

class WelcomeResultReceiver extends BroadcastReceiver {

    private ComponentName component;
    final WelcomeDispatcher dispatcher;

    public WelcomeResultReceiver(WelcomeDispatcher welcomeDispatcher, ComponentName cn){
        dispatcher = welcomeDispatcher;
        component = cn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Result codes other than OK and CANCELED end the chain with no further dispatch.
        switch (getResultCode()){
            case Activity.RESULT_OK:{
                // Passing false returns null when no extras were set, instead of making an empty
                // bundle.
                Bundle extras = getResultExtras(false);
                if (extras!=null){
                    PendingRequest pr = extras.getParcelable("mobi.dorvaza.intent.extra.PENDING_REQUEST");
                    if (pr!=null){
                        try {
                            dispatcher.session.sendRequest(pr);
                        } catch (IllegalStateException e) {
                            // A failed send is only logged, and the break stops the chain instead
                            // of trying the next receiver.
                            Logger.log("Cannot run welcome request. Dispatcher not started");
                        }
                        break;
                    }
                }
                // no pending request: fall through and try the next receiver
            }
            case Activity.RESULT_CANCELED:{
                dispatcher.receivers.remove(component);
                // The same uri goes to the next receiver in the list; dispatch does nothing once
                // the list is empty.
                dispatcher.dispatch(intent.getData());
                break;
            }
        }
    }

}
