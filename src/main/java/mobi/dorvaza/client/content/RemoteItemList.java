/*
 * Gives the app the rows of an older style list: a count, each row's RemoteViews, an optional
 * click intent per row, and placeholder views for when hasPlaceholders reports true.
 */
package mobi.dorvaza.client.content;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;
import android.widget.RemoteViews;

/**
 * The rows behind a {@link RemoteListView}, as the app reads them from the agent.
 */
@Deprecated
public interface RemoteItemList extends IInterface {

    int getCount() throws RemoteException;

    RemoteViews getItemViews(int position) throws RemoteException;

    /**
     * Null for a row that takes no click.
     */
    PendingIntent getClickIntent(int position) throws RemoteException;

    /**
     * True when rows are shown as placeholders first and their views loaded in the background.
     */
    boolean hasPlaceholders() throws RemoteException;

    RemoteViews getPlaceholderViews(int position) throws RemoteException;
}
