/*
 * Click handler that opens BubbleListActivity for one bubble, passing the bubble as a parcelable
 * extra.
 */
package mobi.dorvaza.util.response;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import mobi.dorvaza.client.content.Bubble;

final class BubbleOpenListener implements android.view.View.OnClickListener {

    private final Context context;
    private final Bubble bubble;

    public BubbleOpenListener(Context context, Bubble bubble) {
        this.context = context;
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        Intent details = new Intent(context, BubbleListActivity.class);
        // This key must match the one BubbleListActivity.onCreate reads, or the activity receives
        // no bubble.
        details.putExtra("mobi.dorvaza.util.response.BubbleListActivity.intent.extra.BUBBLE", bubble);
        context.startActivity(details);
    }
}
