package mobi.dorvaza.builtin.alarm.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import mobi.dorvaza.builtin.alarm.AlarmScheduler;

/**
 * Picks a time of day, starting from the one its arguments hold under AlarmScheduler.dataExtraKey
 * (epoch ms; now without it). The time picked is broadcast with ACTION_DATA_CHANGED, its arguments
 * and the time (on the same day) under that key; either way the activity then closes.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private final Activity activity;
    private final Calendar calendar = Calendar.getInstance();

    public TimePickerFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(AlarmScheduler.dataExtraKey)) {
            calendar.setTimeInMillis(getArguments().getLong(AlarmScheduler.dataExtraKey));
        }
        return new TimePickerDialog(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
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
