/*
 * Sets up process-wide state when the app starts. It first enables or disables the calls agent
 * component to match the device's hardware, then applies the app locale. It then registers the
 * alarm data receiver at run time and broadcasts an app-launched intent limited to this package.
 * The locale is applied again on every configuration change, so a system change does not replace
 * it.
 */
package mobi.dorvaza;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import mobi.dorvaza.builtin.alarm.AlarmDataReceiver;
import mobi.dorvaza.builtin.calls.CallsAgent;
import mobi.dorvaza.util.LocaleHelper;

public class AssistantApplication extends Application {
	@Override public void onCreate() {
		super.onCreate();

		// The calls agent is disabled on a device without telephony and set back to its manifest
		// default otherwise.
		enableIfSupported(CallsAgent.class, PackageManager.FEATURE_TELEPHONY);

		LocaleHelper.applyLocale(this);

		// What the alarm pickers report is sent to no package, which only a receiver registered
		// at run time gets.
		registerReceiver(new AlarmDataReceiver(), new IntentFilter("mobi.dorvaza.builtin.alarm.ACTION_DATA_CHANGED"));

		// setPackage keeps the launch broadcast inside this app's own receivers.
		sendBroadcast(new Intent("mobi.dorvaza.intent.action.APP_LAUNCHED").setPackage(getPackageName()));
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.applyLocale(this);
	}

	@Override public void onTerminate() {
		super.onTerminate();
	}

	@SuppressWarnings("SameParameterValue")
	private boolean enableIfSupported(Class<?> componentClass, String... systemFeatures) {
		PackageManager packageManager = getPackageManager();
		ComponentName componentName = new ComponentName(this, componentClass);

		for (String systemFeature : systemFeatures) {
			if (!packageManager.hasSystemFeature(systemFeature)) {
				packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return false;
			}
		}

		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		return true;
	}
}
