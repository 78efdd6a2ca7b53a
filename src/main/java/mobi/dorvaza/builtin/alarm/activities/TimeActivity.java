package mobi.dorvaza.builtin.alarm.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import mobi.dorvaza.ru.R;

/**
 * Hosts TimePickerFragment with the launching intent's extras as its arguments. It is shown from
 * onStart unless it is already there, as it is when the activity starts again or is recreated.
 */
public class TimeActivity extends FragmentActivity {
  @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_reminder_attributes);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getSupportFragmentManager().findFragmentByTag("timePicker") != null) {
            return;
        }
        final DialogFragment newFragment = new TimePickerFragment();
        newFragment.setArguments(getIntent().getExtras());
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
}
