/*
 * Shows the full list behind one bubble, which arrives as an intent extra. onCreate makes this
 * activity the bubble's callback and binds a BubbleListConnection, which installs the list adapter
 * once the service connects. onDestroy unbinds. Callbacks from rows either fire a pending intent
 * or broadcast a request and close the screen.
 */
package mobi.dorvaza.util.response;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleCallback;
import mobi.dorvaza.client.content.RemoteBubbleList;
import mobi.dorvaza.content.RemoteServiceConnection;
import mobi.dorvaza.ru.R;

public class BubbleListActivity extends ListActivity implements BubbleCallback {

    /**
     * Package-visible because BubbleListConnection reads its service intent and BubbleViewUpdater
     * passes it as the parent bubble of each row.
     */
    Bubble bubble;

    private RemoteServiceConnection<RemoteBubbleList> connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_list);

        Intent intent = getIntent();
        bubble = intent.<Bubble>getParcelableExtra("mobi.dorvaza.util.response.BubbleListActivity" +
                ".intent.extra.BUBBLE");
        // The launching intent must carry the bubble extra that BubbleOpenListener puts there;
        // without it bubble is null and this call fails.
        bubble.setCallback(this);

        // Created only after bubble is set, because the connection's constructor reads
        // bubble.getServiceIntent().
        connection = new BubbleListConnection(this);
        connection.bind(this);
    }

    @Override
    protected void onDestroy() {
        connection.unbind(this);
        super.onDestroy();
    }

    @Override
    public void sendPendingIntent(PendingIntent intent, Intent extras) {
        try {
            // A cancelled pending intent is dropped with no feedback.
            intent.send(this, 0, extras);
        } catch (PendingIntent.CanceledException ignore) {
            // ignore
        }
    }

    @Override
    public void submitRequest(PendingRequest request) {
        Intent intent = new Intent();
        intent.setAction("mobi.dorvaza.intent.action.PROCESS_REQUEST");
        // The request URI's authority serves as the target package, so only that package's
        // receivers get the broadcast, and FLAG_RECEIVER_REGISTERED_ONLY narrows it to receivers
        // registered at runtime.
        intent.setPackage(request.getUri().getAuthority());
        intent.setData(request.getUri());
        intent.putExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST", request);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
        finish();
    }

}
