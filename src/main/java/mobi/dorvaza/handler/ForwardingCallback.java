/*
 * Handler callback that re-sends each message it receives to a fixed target Handler and consumes
 * it.
 */
package mobi.dorvaza.handler;

import android.os.Handler;
import android.os.Message;

public class ForwardingCallback implements Handler.Callback {

    private final Handler target;

    public ForwardingCallback(Handler target) {
        if (target == null) {
            throw new NullPointerException("Target cannot be null");
        }
        this.target = target;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Copies the message because the original is recycled after dispatch. Returning true keeps
        // the owning Handler's handleMessage from running.
        target.sendMessage(Message.obtain(msg));
        return true;
    }
}
