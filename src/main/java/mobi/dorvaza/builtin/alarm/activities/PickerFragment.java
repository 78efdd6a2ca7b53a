/*
 * Shared base of the alarm's day and time pickers. The calendar starts at the argument time or at
 * now, the subclass's dialog edits it, and picked() broadcasts the result. Either choosing or
 * cancelling finishes the host activity.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

import mobi.dorvaza.builtin.alarm.AlarmScheduler;

/**
 * A picker of an alarm's day or time, starting from the time its arguments hold under
 * AlarmScheduler.dataExtraKey (epoch ms; now without it). What is picked is broadcast with
 * ACTION_DATA_CHANGED, its arguments and the time picked under that key; either way the activity
 * then closes.
 */
abstract class PickerFragment extends DialogFragment {
    /**
     * Set to the moment the fragment is made; onCreateDialog replaces it with the argument time
     * when there is one.
     */
    protected final Calendar calendar = Calendar.getInstance();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(AlarmScheduler.dataExtraKey)) {
            // Runs before createDialog, so the dialog opens on the argument time rather than now.
            calendar.setTimeInMillis(getArguments().getLong(AlarmScheduler.dataExtraKey));
        }
        return createDialog();
    }

    /** The picker's dialog, showing the calendar's time. */
    protected abstract Dialog createDialog();

    /** Broadcasts the calendar's time as the one picked, and closes the activity. */
    protected void picked() {
        final Intent intent = new Intent("mobi.dorvaza.builtin.alarm.ACTION_DATA_CHANGED");
        if (getArguments() != null) {
            // The arguments are copied first so that the line below overwrites their old time
            // while every other key rides along unchanged.
            intent.putExtras(getArguments());
        }
        // For example, arguments holding a time of 1000 broadcast the newly picked millis under
        // the same key.
        intent.putExtra(AlarmScheduler.dataExtraKey, calendar.getTimeInMillis());
        getActivity().sendBroadcast(intent);
        getActivity().finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling closes the host too, as picked() does, so the activity never stays up without
        // its dialog.
        getActivity().finish();
    }
}
