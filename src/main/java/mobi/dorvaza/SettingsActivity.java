/*
 * Holds two toggles, speech and hands-free, stored as booleans in the private
 * "mobi.dorvaza.preferences" file. The values are loaded in onStart, so changes made elsewhere
 * show on return. Tapping a row flips its toggle. Each change is written at once and sets the
 * toggle's checked or unchecked background. Turning hands-free on also registers HandsFreeReceiver
 * for media-button events. Turning it off only stores false.
 */
package mobi.dorvaza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import mobi.dorvaza.handsfree.HandsFreeReceiver;
import mobi.dorvaza.ru.R;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private View speechRow;
	private ToggleButton speechToggle;
	private View handsFreeRow;
	private ToggleButton handsFreeToggle;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_settings);

		speechRow = findViewById(R.id.itm_settings_speech);
		speechRow.setOnClickListener(this);
		speechToggle = (ToggleButton) findViewById(R.id.itm_settings_speech_toggle);
		speechToggle.setOnCheckedChangeListener(this);

		handsFreeRow = findViewById(R.id.itm_settings_handsfree);
		handsFreeRow.setOnClickListener(this);
		handsFreeToggle = (ToggleButton) findViewById(R.id.itm_settings_handsfree_toggle);
		handsFreeToggle.setOnCheckedChangeListener(this);
	}

	@Override protected void onStart() {
		super.onStart();

		// Speech defaults to on and hands-free to off. setChecked calls onCheckedChanged only when
		// the state actually changes, and that callback writes the value back.
		speechToggle.setChecked(getBooleanPref("mobi.dorvaza.preferences.SPEECH", true));
		handsFreeToggle.setChecked(getBooleanPref("mobi.dorvaza.preferences.HANDSFREE", false));
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.itm_settings_speech:
				// Flipping the toggle runs onCheckedChanged, so a row tap and a direct toggle tap
				// share the same save path.
				speechToggle.toggle();
				break;
			case R.id.itm_settings_handsfree:
				handsFreeToggle.toggle();
				break;
		}
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.itm_settings_speech_toggle:
				buttonView.setBackgroundResource(isChecked ? R.drawable.bg_toggle_checked : R.drawable.bg_toggle_unchecked);
				setBooleanPref("mobi.dorvaza.preferences.SPEECH", isChecked);
				break;
			case R.id.itm_settings_handsfree_toggle:
				buttonView.setBackgroundResource(isChecked ? R.drawable.bg_toggle_checked : R.drawable.bg_toggle_unchecked);
				setBooleanPref("mobi.dorvaza.preferences.HANDSFREE", isChecked);

				if (isChecked) {
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
							HandsFreeReceiver.class.getName()));
				}

				break;
		}
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);
	}

	private boolean getBooleanPref(String prefId, boolean defaultValue) {
		return prefs().getBoolean(prefId, defaultValue);
	}

	private void setBooleanPref(String prefId, boolean value) {
		// commit writes synchronously, so the value is stored before the callback returns.
		prefs().edit().putBoolean(prefId, value).commit();
	}
}
