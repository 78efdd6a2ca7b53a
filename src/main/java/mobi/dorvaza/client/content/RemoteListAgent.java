/*
 * Lets an older style agent reply with a list of RemoteViews rows. createListView makes the LIST
 * bind intent that a RemoteListView carries, and BaseRemoteListAdapter builds each row from one
 * item layout, for the app to read through the RemoteItemList calls.
 */
package mobi.dorvaza.client.content;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import mobi.dorvaza.base.Response;
import mobi.dorvaza.client.AssistantAgent;

/**
 * An agent that replies with {@link RemoteListView}s. The app binds it with the LIST action, the
 * list's uri and extras, and AssistantAgent.onBind hands them to createListAdapter, which returns
 * the rows as a {@link RemoteListAdapter}.
 */
@Deprecated
public abstract class RemoteListAgent extends AssistantAgent {

    /**
     * The list of a response: its uri and component.
     */
    protected RemoteListView createListView(Response response, Bundle extras) {
        return createListView(response.getComponent(), response.getUri(), extras);
    }

    /**
     * The uri tells lists apart, because the extras take no part in matching a bind.
     */
    protected RemoteListView createListView(ComponentName component, Uri uri, Bundle extras) {
        // The uri and component decide which bind this is. Extras ride along only when given, so a
        // null bundle leaves the intent without extras.
        Intent intent = new Intent("mobi.dorvaza.intent.action.LIST", uri).setComponent(component);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return new RemoteListView(intent);
    }

    /**
     * Rows made from one item layout, which bindView fills for a position.
     */
    public abstract static class BaseRemoteListAdapter extends RemoteListAdapter {

        private final Context context;

        private final int itemLayout;

        public BaseRemoteListAdapter(Context context, int itemLayout) {
            this.context = context;
            this.itemLayout = itemLayout;
        }

        protected abstract void bindView(RemoteViews views, int position);

        @Override
        public RemoteViews getItemViews(int position) {
            // Builds a new RemoteViews on each call and lets the subclass bind it, so rows share
            // no state.
            RemoteViews views = new RemoteViews(context.getPackageName(), itemLayout);
            bindView(views, position);
            return views;
        }

        /**
         * No click by default.
         */
        @Override
        public PendingIntent getClickIntent(int position) {
            return null;
        }

        @Override
        public boolean hasPlaceholders() {
            // Reports no placeholders, though getPlaceholderViews still answers with the bare
            // layout if asked.
            return false;
        }

        /**
         * The item layout, not yet bound.
         */
        @Override
        public RemoteViews getPlaceholderViews(int position) {
            return new RemoteViews(context.getPackageName(), itemLayout);
        }

        /**
         * True for lists whose positions keep their items (the app reads it nowhere yet).
         */
        public boolean hasStableIds() {
            return false;
        }
    }
}
