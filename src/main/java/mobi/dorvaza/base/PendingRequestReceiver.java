package mobi.dorvaza.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract receiver that simplifies request collection. The receiver accepts an ordered broadcast
 * request and populates result Extra <i>mobi.dorvaza.intent.extra.PENDING_REQUEST</i> with a collection of {@link mobi.dorvaza.base.PendingRequest.Builder} objects.
 */
public abstract class PendingRequestReceiver extends BroadcastReceiver {
    /**
     * Override this method to create one or a collection of built requests.
     *
     * @param context context of received broadcast
     * @param intent broadcast request command
     * @return request builders. {@code null} is valid result
     */
    protected abstract Collection<PendingRequest.Builder> collectRequests(Context context, Intent intent);

    /**
     * Appends to the builders that earlier receivers of the ordered broadcast left in the result
     * extras, so every receiver's requests reach the end. A null or empty collection leaves the
     * extras untouched.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Collection<PendingRequest.Builder> builders = collectRequests(context, intent);

        if (builders != null && !builders.isEmpty()) {
            Bundle extras = getResultExtras(true);
            ArrayList<PendingRequest.Builder> allBuilders;

            if (extras.containsKey("mobi.dorvaza.intent.extra.PENDING_REQUEST")) {
                allBuilders = extras.getParcelableArrayList("mobi.dorvaza.intent.extra.PENDING_REQUEST");
            } else {
                allBuilders = new ArrayList<PendingRequest.Builder>();
            }
            allBuilders.addAll(builders);
            extras.putParcelableArrayList("mobi.dorvaza.intent.extra.PENDING_REQUEST", allBuilders);
            // update result extras
            setResultExtras(extras);
        }
    }
}
