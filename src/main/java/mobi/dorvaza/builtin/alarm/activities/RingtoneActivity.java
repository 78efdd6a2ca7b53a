/*
 * Lists every ringtone type by title and returns the user's pick as a broadcast. On a tap it
 * builds the item URI from the row and sends ACTION_DATA_CHANGED. That broadcast carries the
 * launching intent's extras, plus the URI under AlarmScheduler.dataExtraKey, so the receiver can
 * tell which entry the choice belongs to. The activity then closes.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import mobi.dorvaza.builtin.alarm.AlarmScheduler;
import mobi.dorvaza.ru.R;

public class RingtoneActivity extends ListActivity {

    private RingtoneManager ringtoneManager;
    private Bundle extras;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_alarm_ringtone);

        ringtoneManager = new RingtoneManager(this);
        // TYPE_ALL includes ringtone, notification and alarm sounds, not only alarm tones.
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);
        Cursor cursor = ringtoneManager.getCursor();
        // Only the title column is bound, to melody_label in each row.
        String[] columns = new String[] {
                cursor.getColumnName(RingtoneManager.TITLE_COLUMN_INDEX)
        };
        int[] rowViews = new int[] {
                R.id.melody_label
        };
        ListAdapter listAdapter = new SimpleCursorAdapter(
                this, R.layout.popup_melody, cursor,
                columns, rowViews
        );
        setListAdapter(listAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so the extras sent back match the current launching intent.
        extras = getIntent().getExtras();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor cursor = (Cursor) l.getAdapter().getItem(position);
        // The URI column holds a base URI without the item id, so the row id is appended; for
        // example "base" and id 42 give "base/42".
        final String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + '/' + id;

        final Intent i = new Intent("mobi.dorvaza.builtin.alarm.ACTION_DATA_CHANGED");
        extras.putString(AlarmScheduler.dataExtraKey, uri);
        // Every launching extra is sent back unchanged, alongside the new data value.
        i.replaceExtras(extras);
        sendBroadcast(i);

        finish();
    }
}
