package mobi.dorvaza.builtin.alarm.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import mobi.dorvaza.ru.R;

/**
 * Hosts TimePickerFragment with the launching intent's extras as its arguments. It is shown from
 * onStart, so it shows again whenever the activity starts.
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
        final DialogFragment newFragment = new TimePickerFragment(this);
        newFragment.setArguments(getIntent().getExtras());
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
}
