/*
 * Day picker built on PickerFragment's calendar.
 */
package mobi.dorvaza.builtin.alarm.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a day (today without one in its arguments); the time picked is that day's, at the time
 * of day it started from.
 */
public class DatePickerFragment extends PickerFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    protected Dialog createDialog() {
        // Calendar and DatePickerDialog both count months from 0, so the month passes between them
        // unchanged.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only year, month and day change, so the hour, minute and second the calendar started
        // with are kept.
        calendar.set(year, month, dayOfMonth);
        picked();
    }
}
