/*
 * Time-of-day picker built on PickerFragment's calendar.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a time of day (now without one in its arguments); the time picked is on the same day.
 */
public class TimePickerFragment extends PickerFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    protected Dialog createDialog() {
        // The clock face shows 24 hours or AM/PM according to the device's setting.
        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are set. Starting at 10:15:42 and picking 7:30 gives 7:30:42 on the
        // same date.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        picked();
    }
}
