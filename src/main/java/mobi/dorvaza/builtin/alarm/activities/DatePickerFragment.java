package mobi.dorvaza.builtin.alarm.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import mobi.dorvaza.builtin.alarm.AlarmScheduler;

/**
 * Picks a day, starting from the one its arguments hold under AlarmScheduler.dataExtraKey (epoch
 * ms; today without it). The day picked is broadcast with ACTION_DATA_CHANGED, its arguments and
 * the day's time under that key; either way the activity then closes.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private final Activity activity;
    private final Calendar calendar = Calendar.getInstance();

    public DatePickerFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(AlarmScheduler.dataExtraKey)) {
            calendar.setTimeInMillis(getArguments().getLong(AlarmScheduler.dataExtraKey));
        }
        return new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        final Intent intent = new Intent("mobi.dorvaza.builtin.alarm.ACTION_DATA_CHANGED");
        if (getArguments() != null) {
            intent.putExtras(getArguments());
        }
        intent.putExtra(AlarmScheduler.dataExtraKey, calendar.getTimeInMillis());
        activity.sendBroadcast(intent);
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        activity.finish();
    }
}
