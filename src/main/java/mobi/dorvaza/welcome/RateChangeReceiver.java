/*
 * Reacts to the star-tap broadcast, whose extras carry the chosen rating, the session and the
 * bubble's uri. The rating is stored on the shared RateAgent before buildViews runs, so the
 * rebuilt views show the new count.
 */
package mobi.dorvaza.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;

/**
 * Takes a star tap on the rating bubble: the agent keeps the new rating and the bubble is sent
 * again in place, at the uri it was shown at, with that many stars lit.
 */
class RateChangeReceiver extends BroadcastReceiver {

    final RateAgent agent;

    RateChangeReceiver(RateAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the rate extra is missing the current rating is kept, so the bubble is redrawn
        // unchanged.
        agent.rating = intent.getIntExtra("mobi.dorvaza.builtin.rate.EXTRA_RATE", agent.rating);
        Session session = intent.getParcelableExtra("mobi.dorvaza.builtin.rate.EXTRA_SESSION");
        Uri uri = intent.getParcelableExtra("mobi.dorvaza.builtin.rate.EXTRA_URI");
        Response reply = new Response(uri);
        reply.setValue(agent.buildViews(session, uri, reply));
        // Reusing the original uri, instead of making a new one, is what lets the session replace
        // the shown bubble.
        session.dispatchResponse(reply);
    }
}
