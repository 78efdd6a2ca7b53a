/*
 * Gives the app a count and, for each position below it, a full bubble and a preview. Every call
 * may throw RemoteException, as on any binder interface.
 */
package mobi.dorvaza.client.content;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The list behind a list bubble, as the app reads it from the agent.
 */
public interface RemoteBubbleList extends IInterface {

    int getCount() throws RemoteException;

    Bubble getBubble(int position) throws RemoteException;

    /**
     * A row to show at once, while the full bubble is loaded in the background.
     */
    Bubble getPreview(int position) throws RemoteException;
}
