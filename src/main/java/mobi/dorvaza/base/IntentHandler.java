/*
 * A binder interface with one call, sendIntent, hands an intent to the other side of a session.
 */
package mobi.dorvaza.base;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Takes intents for a session: responses going to the dispatcher, requests going to an agent.
 */
public interface IntentHandler extends IInterface {
    void sendIntent(Intent intent) throws RemoteException;
}
