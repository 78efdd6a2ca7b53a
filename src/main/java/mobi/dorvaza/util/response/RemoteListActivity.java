/*
 * Deprecated screen that shows a remote item list in full. The list description arrives as an
 * intent extra. onCreate binds a RemoteListActivityConnection for it and listens for row clicks,
 * and onDestroy unbinds. A click asks the remote list for that row's pending intent, fires it and
 * closes the screen.
 */
package mobi.dorvaza.util.response;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;

import mobi.dorvaza.client.content.RemoteItemList;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.content.RemoteServiceConnection;
import mobi.dorvaza.ru.R;

@Deprecated
public class RemoteListActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Typed as RemoteItemList, so onItemClick can call getClickIntent on its interface directly.
     */
    private RemoteServiceConnection<RemoteItemList> connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_list);

        Intent intent = getIntent();
        // Matches the extra key that ResponseView.buildRemoteList puts on its "more" intent.
        RemoteListView listView = intent.getParcelableExtra("mobi.dorvaza.util" +
                ".response.RemoteListActivity.intent.extra.LIST");

        connection = new RemoteListActivityConnection(this, listView);
        connection.bind(this);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        connection.unbind(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            PendingIntent intent = connection.getInterface().getClickIntent(position);
            // A row without a click intent does nothing, and the screen stays open.
            if (intent != null) {
                intent.send();
                finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent is only logged, and the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * Reports hasPlaceholders from the remote list; a failed remote call counts as not ready.
     */
    static boolean isReady(RemoteItemList remoteList) {
        try {
            return remoteList.hasPlaceholders();
        } catch (RemoteException ignore) {
            // ignore
        }
        return false;
    }
}
