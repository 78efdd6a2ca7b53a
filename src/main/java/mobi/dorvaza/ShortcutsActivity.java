package mobi.dorvaza;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.builtin.macro.MacroStore;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.ResultEntry;
import mobi.dorvaza.monetization.LoginAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.LocaleHelper;

public class ShortcutsActivity extends Activity implements Handler.Callback, View.OnClickListener {
	private ServiceBinding<DispatcherBinder> connection;
	private View settingsHeader;
	Uri requestUri;
	MacroStore macroManager;

	private final HashMap<ComponentName, ComponentName> componentCache = new HashMap<ComponentName, ComponentName>();
	/**
	 * Bound to the main looper so showShortcuts runs on the UI thread whichever thread sends. The
	 * message obj must be a List of ResultEntry.
	 */
	Handler handler = new Handler(Looper.getMainLooper(), this);

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleHelper.applyLocale(this);

		macroManager = MacroStore.open(this);

		setContentView(R.layout.ac_shortcuts);

		// The header is shown unless both settings extras are explicitly false.
		if (getIntent().getBooleanExtra("mobi.dorvaza.intent.extra.SHOW_SPEECH_SETTINGS", true) ||
				getIntent().getBooleanExtra("mobi.dorvaza.intent.extra.SHOW_HANDSFREE_SETTINGS", true)) {
			settingsHeader = getLayoutInflater().inflate(R.layout.itm_shortcut_settings, null, false);
			settingsHeader.setOnClickListener(this);
		}

		// Attach for this uri
		requestUri = getIntent().getData();
		Uri pickUri = AppUris.build(requestUri.getAuthority(), AppUris.getId(requestUri));
		Intent pickIntent = new Intent(null, pickUri);

		connection = new ShortcutsLoader(this, pickIntent);
		connection.bind(this);

		showBanner();
	}

	private void showBanner() {
		View container = findViewById(R.id.btn_banner);
		final TextView label = (TextView) container.findViewById(android.R.id.text1);
		final ImageView button = (ImageView) container.findViewById(android.R.id.closeButton);

		// The close button is hidden, so the banner cannot be dismissed on this screen.
		button.setVisibility(View.GONE);

		container.setOnClickListener(this);


		final TrialBannerTask task = new TrialBannerTask(this, container, label);

		task.execute();
	}

	@Override protected void onDestroy() {
		// Matches the bind in onCreate.
		connection.unbind(this);
		super.onDestroy();
	}

	private void showShortcuts(List<ResultEntry> entries) {
		ExpandableListView list = (ExpandableListView) findViewById(android.R.id.list);
		if (settingsHeader != null) {
			// The header is added before setAdapter, which older list implementations require.
			list.addHeaderView(settingsHeader);
		}

		ShortcutsAdapter adapter = new ShortcutsAdapter(this, entries);
		// The empty view is shown when the adapter has no entries.
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(adapter);
		list.setOnGroupClickListener(adapter);
		list.setOnChildClickListener(adapter);
	}

	@SuppressWarnings("SameParameterValue")
	private static String capitalize(CharSequence text) {
		String s = text.toString();
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}

	/**
	 * Get component of first entry, possibly mimicking other component.
	 *
	 * @param entries list of entries
	 * @return Mimics component
	 */
	final ComponentName firstComponent(List<ResultEntry> entries) {
		// Returns null for an empty list. Otherwise it resolves only the first entry.
		return entries.isEmpty() ? null : resolveEntry(entries.get(0));
	}

	final ComponentName resolveEntry(ResultEntry entry) {
		return resolveComponent(entry.getComponent());
	}

	/**
	 * Resolve component using possible mimicker service.
	 *
	 * @param origin Origin component, provided by service entry
	 * @return Mimics component
	 */
	private ComponentName resolveComponent(ComponentName origin) {
		// Resolved names are never null, so a hit here is always a real earlier result.
		if (componentCache.containsKey(origin)) return componentCache.get(origin);
		try {
			ServiceInfo sinfo = getPackageManager().getServiceInfo(origin, PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
			ComponentName resolved = mimicTarget(origin, sinfo);
			componentCache.put(origin, resolved);
			return resolved;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private ComponentName mimicTarget(ComponentName component, ServiceInfo sinfo) {
		Bundle metadata = sinfo.metaData;
		if (metadata != null && metadata.containsKey("mobi.dorvaza.MIMIC_SHORTCUTS")) {
			String mimicTarget = metadata.getString("mobi.dorvaza.MIMIC_SHORTCUTS");
			if (mimicTarget != null) {
				String packageName = sinfo.packageName;
				// A leading dot makes the name relative to the service's package. For example,
				// package "pkg.app" with ".Shortcuts" gives "pkg.app.Shortcuts", while any other
				// value is used as the full class name. The package is always the service's own.
				String className = mimicTarget.charAt(0) == '.' ?
						packageName + mimicTarget :
						mimicTarget;
				return new ComponentName(packageName, className);
			}
		}
		return component;
	}

	final void bindEntry(ResultEntry entry, View view) {
		CharSequence title = entry.getText();
		view.setBackgroundResource(bubbleBackground(entry));
		//noinspection ConstantConditions
		((TextView) view.findViewById(android.R.id.text1)).setText(title);
	}

	private int bubbleBackground(ResultEntry entry) {
		int background = R.drawable.bg_bubble_button;
		// Each listed type code picks a colored bubble. Any other type keeps the plain button
		// background.
		switch (entry.getType()) {
			case -65536:
				background = R.drawable.bg_bubble_yellow;
				break;
			case 16:
			case 32:
				background = R.drawable.bg_bubble_green;
				break;
			case 96:
				background = R.drawable.bg_bubble_red;
				break;
		}
		return background;
	}

	final void bindServiceInfo(List<ResultEntry> answers, View group, boolean expanded) {
		Drawable icon;
		CharSequence label;
		try {
			PackageManager pm = getPackageManager();
			ServiceInfo sinfo = pm.getServiceInfo(resolveEntry(answers.get(0)), PackageManager.GET_DISABLED_COMPONENTS);


			icon = sinfo.loadIcon(pm);
			label = sinfo.loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}

		ImageView icon1 = (ImageView) group.findViewById(android.R.id.icon1);
		TextView text1 = (TextView) group.findViewById(android.R.id.text1);
		ImageView icon2 = (ImageView) group.findViewById(android.R.id.icon2);

		icon1.setImageDrawable(icon);
		text1.setText(label);
		// The disclosure arrow points up when the group is expanded and down when collapsed.
		icon2.setImageResource(expanded ? R.drawable.disclosure_up : R.drawable.disclosure_down);
	}

	final void submitEntry(ResultEntry entry) {
		PendingInput input = new PendingInput(requestUri, entry.getText());
		// The text is passed through the macro store before submission. This requires the
		// dispatcher connection to be attached.
		connection.asBinder().submitInput(macroManager.resolve(input));

		finish();
	}

	@Override public boolean handleMessage(Message message) {
		//noinspection unchecked
		showShortcuts((List<ResultEntry>) message.obj);
		return true;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.itm_shortcut_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.btn_banner:
				// A banner tap sends a pending request for the welcome authorize command, aimed at
				// LoginAgent, and then closes the screen.
				PendingRequest request = new PendingRequest(requestUri, new ComponentName(this, LoginAgent.class), new ResId(this, R.id.cmd_welcome_need_authorize), null);

				// The request code comes from the current time cut to an int, so repeated taps
				// rarely reuse an earlier PendingIntent.
				PendingIntent intent = request.createPendingIntent(this, (int) System.currentTimeMillis());
				try {
					intent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				finish();
				break;
		}
	}
}
