/*
 * A bound Service base for agents receives requests through a local IntentHandler stub. It unpacks
 * each Request, attaches its Session, and posts it to the main thread, where dispatch picks a
 * hook. The default hooks throw UnsupportedOperationException, which dispatch turns into
 * replyError, so an agent answers with an error for anything it does not override. The background
 * helpers start a new thread for each call.
 */
package mobi.dorvaza.base;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * An agent: the dispatcher binds it and sends it each Request with its Session. Requests are
 * handled on the main thread: COMMAND goes to onRequest, every other action to onAction. A hook
 * that throws is answered with replyError.
 */
public abstract class BaseAgentService extends Service {

    /**
     * Bound to the main looper, so every hook that dispatch calls runs on the main thread,
     * whatever thread sendIntent was called on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IntentHandlerStub requestHandler = new IntentHandlerStub() {
        @Override
        public void sendIntent(Intent intent) {
            final Request request = intent.getParcelableExtra("mobi.dorvaza.intent.extra.REQUEST");
            // The session is attached before posting, so every hook finds it on the request.
            request.attachSession((Session) intent.getParcelableExtra("mobi.dorvaza.intent.extra.SESSION"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(request);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return requestHandler;
    }

    final void dispatch(Request request) {
        try {
            final String action = request.getAction();
            // Example: with nothing overridden, a COMMAND goes to onRequest and then onCommand,
            // which throws, and the request is answered with replyError.
            if ("mobi.dorvaza.intent.action.COMMAND".equals(action)) {
                onRequest(request);
            } else {
                onAction(action, request);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error escapes the posted runnable.
            request.replyError(e);
        }
    }

    /**
     * A matched command. The default hands it to onCommand.
     */
    protected void onRequest(Request request) {
        onCommand(request);
    }

    protected void onCommand(Request request) {
        throw new UnsupportedOperationException();
    }

    protected void onSecondaryRequest(Request request) {
        throw new UnsupportedOperationException();
    }

    protected void onAlternateRequest(Request request) {
        throw new UnsupportedOperationException();
    }

    /**
     * Inside a modal scope the dispatcher sends CANCEL for a cancel phrase and NOT_RECOGNIZED for
     * input the scope's module does not match; both carry the module's id.
     */
    protected void onAction(String action, Request request) {
        if ("mobi.dorvaza.intent.action.CANCEL".equals(action)) {
            onCancel(request);
        } else if ("mobi.dorvaza.intent.action.NOT_RECOGNIZED".equals(action)) {
            onNotRecognized(request);
        } else {
            // The unknown action becomes the exception's message, and dispatch answers it with
            // replyError.
            throw new UnsupportedOperationException(action);
        }
    }

    /**
     * By default a cancel ends without a reply.
     */
    protected void onCancel(Request request) {
    }

    protected void onNotRecognized(Request request) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs onBackground on a thread of its own; a throw there is answered with replyError.
     */
    protected void runInBackground(final Request request, final Response response, final int code) {
        // Each call starts a fresh thread, and nothing orders or limits these threads. Any reply
        // comes from the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onBackground(request, response, code);
                } catch (RuntimeException e) {
                    request.replyError(e);
                }
            }
        }).start();
    }

    protected void onBackground(Request request, Response response, int code) {
        throw new UnsupportedOperationException();
    }

    protected void runTaskInBackground(final Bundle args, final int action) {
        // Unlike runInBackground, a throw from onBackgroundTask is not turned into replyError,
        // because no request is tied to the task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onBackgroundTask(args, action);
            }
        }).start();
    }

    protected void onBackgroundTask(Bundle args, int action) {
    }

    protected void restoreState(Bundle savedInstanceState, int step) {
    }
}
