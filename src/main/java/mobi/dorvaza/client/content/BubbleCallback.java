package mobi.dorvaza.client.content;

import android.app.PendingIntent;
import android.content.Intent;

import mobi.dorvaza.base.PendingRequest;

/**
 * Where the clicks inside a {@link Bubble} go: the screen that shows it.
 */
public interface BubbleCallback {

    /**
     * Sends the bubble's content intent, filled in with the clicked view's intent (may be null).
     */
    void sendPendingIntent(PendingIntent intent, Intent data);

    /**
     * Submits the clicked item's request to the dispatcher.
     */
    void submitRequest(PendingRequest request);
}
