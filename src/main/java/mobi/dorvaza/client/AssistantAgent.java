/*
 * Base service for agents. It routes the bubble-click and welcome actions to overridable hooks and
 * answers LIST binds with a list adapter. It also starts activities or intent senders for a result
 * through an ordered broadcast. The request and response are packed into a Bundle that travels
 * inside an ActivityResultReceiver. When that receiver gets a result it calls dispatchResult,
 * which unpacks them and calls onRequestResult.
 */
package mobi.dorvaza.client;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;

import mobi.dorvaza.base.BaseAgentService;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;

@TargetApi(3)
public abstract class AssistantAgent extends BaseAgentService {

    @Override
    protected abstract void onCommand(Request command);

    @Override
    protected void onAction(String action, Request request) {
        // Only these two actions are handled here. Every other action goes to the superclass
        // unchanged.
        if ("mobi.dorvaza.intent.action.BUBBLE_CLICK".equals(action)) {
            this.onBubbleClick(request);
        } else if ("mobi.dorvaza.intent.action.WELCOME".equals(action)) {
            this.onWelcome(request);
        } else {
            super.onAction(action, request);
        }
    }

    /**
     * Throws by default, so an agent that can receive this action must override it.
     */
    protected void onBubbleClick(Request request) {
        throw new UnsupportedOperationException();
    }

    protected void onWelcome(Request request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A LIST bind returns the list adapter itself as the binder, built from the intent's data
        // URI and extras. Every other bind goes to the superclass.
        if ("mobi.dorvaza.intent.action.LIST".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Uri uri = intent.getData();
            return createListAdapter(uri, extras);
        }
        return super.onBind(intent);
    }

    /**
     * The default throws. Agents that post list bubbles, such as WikiAgent, override this.
     * They return a BubbleListAdapter, RemoteListAgents a RemoteListAdapter.
     */
    protected IBinder createListAdapter(Uri uri, Bundle extras) {
        throw new UnsupportedOperationException();
    }

    protected void startActivityWithResult(Request request, Response response, Intent intent, int requestCode) {
        Bundle extras = packArgs(request, response);
        this.sendActivityForResult(extras, intent, requestCode);
    }

    protected void startIntentSenderWithResult(Request request, Response response, IntentSender intentSender, int requestCode) {
        Bundle extras = packArgs(request, response);
        this.sendActivityForResult(extras, intentSender, requestCode);
    }

    /**
     * Both Intent and IntentSender are Parcelable, so one method serves both. onRequestResult runs
     * only if something calls send on the ResultReceiver carried in the broadcast.
     */
    private void sendActivityForResult(Bundle requestArgs, Parcelable intentToSend, int requestCode) {
        Intent broadcast = new Intent("mobi.dorvaza.client.AssistantAgent.intent.action.START_ACTIVITY_FOR_RESULT");
        broadcast.putExtra(Intent.EXTRA_INTENT, intentToSend);
        broadcast.putExtra("mobi.dorvaza.client.AssistantAgent.intent.extra.RESULT_RECEIVER", new ActivityResultReceiver(this, requestArgs, requestCode));
        sendOrderedBroadcast(broadcast, null);
    }

    /**
     * No-op by default. Subclasses override it to act on activity results.
     */
    protected void onRequestResult(Request request, Response response, int requestCode, int resultCode, Intent data) {
    }

    protected void dispatchResult(Bundle requestArgs, int requestCode, int activityResultCode, Intent activityResult) {
        // requestArgs is null when packArgs had neither a request nor a response, so both arrive
        // as null.
        Request request = requestArgs != null ? requestArgs.getParcelable("mobi.dorvaza.agent.arg.REQUEST") : null;
        Response response = requestArgs != null ? requestArgs.getParcelable("mobi.dorvaza.agent.arg.RESPONSE") : null;
        onRequestResult(request, response, requestCode, activityResultCode, activityResult);
    }

    private static Bundle packArgs(Request request, Response response) {
        Bundle extras = null;
        // Returns null only when both are null. Otherwise both keys are written, even if one value
        // is null.
        if (request != null || response != null) {
            extras = new Bundle(2);
            extras.putParcelable("mobi.dorvaza.agent.arg.REQUEST", request);
            extras.putParcelable("mobi.dorvaza.agent.arg.RESPONSE", response);
        }
        return extras;
    }

    static class ActivityResultReceiver extends ResultReceiver {

        final AssistantAgent agent;
        private final Bundle requestArgs;
        private final int requestCode;

        public ActivityResultReceiver(AssistantAgent agent, Bundle requestArgs, int requestCode) {
            // Binding to the main looper makes onReceiveResult, and so onRequestResult, run on the
            // main thread.
            super(new Handler(Looper.getMainLooper()));
            this.agent = agent;
            this.requestArgs = requestArgs;
            this.requestCode = requestCode;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // resultData must not be null. The activity's result intent is read from EXTRA_INTENT,
            // and a missing one is passed on as null.
            Intent intent = resultData.getParcelable(Intent.EXTRA_INTENT);
            this.agent.dispatchResult(requestArgs, requestCode, resultCode, intent);
        }
    }
}
