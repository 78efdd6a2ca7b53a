/*
 * Turns dispatcher activity into analytics events on the tracker from EasyTracker: reportInit
 * sends one "init" event and reportMatch sends one "match" event. Before each event, the needed
 * custom dimensions are set with setCustomDimension. Components and resources are turned into
 * short strings: long package prefixes are swapped for abbreviations, and resource ids are first
 * resolved to names. The Context is used for two things: package version lookups and resolving
 * resource names.
 */
package mobi.dorvaza.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.core.AnalyticsListener;

public class AnalyticsReporter implements AnalyticsListener {
	/**
	 * Each pattern anchors on the package or resource prefix it abbreviates, so the same text
	 * elsewhere in a name is left alone; builtinPattern only matches right after the slash of a
	 * flattened component.
	 */
	private static final Pattern ruPackagePattern = Pattern.compile("^mobi\\.dorvaza\\.ru/");
	private static final Pattern enPackagePattern = Pattern.compile("^mobi\\.dorvaza\\.en/");
	private static final Pattern builtinPattern = Pattern.compile("/mobi\\.dorvaza\\.builtin\\.");
	private static final Pattern ruResourcePattern = Pattern.compile("^@mobi\\.voiceassistant\\.ru:");
	private static final Pattern enResourcePattern = Pattern.compile("^@mobi\\.voiceassistant\\.en:");
	private final Context context;
	private final Tracker tracker;

	public AnalyticsReporter(Context context) {
		this.context = context;
		tracker = EasyTracker.getTracker();
	}

	@Override
	public void reportInit(SparseArray<ArrayList<RecognitionScope>> rootMatches) {
		// Dimension 7 gets one line per distinct installed package among all root matches; this is
		// set before the event is tracked.
		tracker.setCustomDimension(7, buildPackageVersions(rootMatches));
		tracker.trackEvent("dispatcher", "init", null, null);
	}

	@Override
	public void reportMatch(PendingInput pendingInput, RecognitionScope rootMatch, RecognitionScope exactMatch, int type, PendingRequest pendingRequest, long elapsedRealtime) {
		// pendingRequest must be non-null here, because its resource and component are read
		// unconditionally.
		tracker.setCustomDimension(1, pendingInput.getText());
		final ResId resId = pendingRequest.getResId();
		tracker.setCustomDimension(2, describeResource(resId, pendingRequest.getComponent()));
		tracker.setCustomDimension(4, describeMatch(rootMatch));
		tracker.setCustomDimension(5, describeMatch(exactMatch));
		tracker.setCustomDimension(6, describeMatchType(type));
		// The elapsedRealtime argument is sent as the event value.
		tracker.trackEvent("dispatcher", "match", null, elapsedRealtime);
	}

	/**
	 * A HashSet keeps each package name only once, and its iteration order is unspecified.
	 * Packages the PackageManager cannot find are skipped, and an empty rootMatches gives an empty
	 * string. Example: two scopes in package a.b at versionCode 12 and one in c.d at 3 give
	 * "a.b(12)\nc.d(3)", in either order.
	 */
	private String buildPackageVersions(SparseArray<ArrayList<RecognitionScope>> rootMatches) {
		final HashSet<String> packages = new HashSet<String>(4);
		for (int i = 0; i < rootMatches.size(); i++) {
			for (RecognitionScope match : rootMatches.valueAt(i)) {
				packages.add(match.getResId().getPackageName());
			}
		}

		final StringBuilder result = new StringBuilder();
		final PackageManager packageManager = context.getPackageManager();
		for (String pkg : packages) {
			try {
				final PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
				if (result.length() > 0) {
					result.append('\n');
				}
				result.append(pkg).append('(').append(packageInfo.versionCode).append(')');
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		return result.toString();
	}

	/**
	 * Returns null for a null scope, so the dimension is set to null rather than to text.
	 */
	public String describeMatch(RecognitionScope scope) {
		String result = null;
		if (scope != null) {
			result = describeResource(scope.getResId(), scope.getComponent());
		}
		return result;
	}

	/**
	 * String concatenation prints null halves as "null", so a request with neither part yields
	 * "null<=>null".
	 */
	private String describeResource(ResId resId, ComponentName component) {
		return shortenComponentName(component) + "<=>" + shortenResourceName(resId);
	}

	private String shortenResourceName(ResId resId) {
		String result = null;
		if (resId != null) {
			final ResId fullResId = resolveResId(resId);
			final String temp;

			String initial = fullResId.toString();
			temp = ruResourcePattern.matcher(initial).replaceAll("@m.v.r:");
			result = enResourcePattern.matcher(temp).replaceAll("@m.v.e:");
		}
		return result;
	}

	private String shortenComponentName(ComponentName component) {
		String result = null;
		if (component != null) {
			final String flattened, withEn, withRu;

			flattened = component.flattenToString();
			// Example: "mobi.dorvaza.en/mobi.dorvaza.builtin.Foo" becomes
			// "m.v.e/m.v.b.Foo".
			withEn = enPackagePattern.matcher(flattened).replaceAll("m.v.e/");
			withRu = ruPackagePattern.matcher(withEn).replaceAll("m.v.r/");
			result = builtinPattern.matcher(withRu).replaceAll("/m.v.b.");
		}
		return result;
	}

	/**
	 * An id of 0 is returned as is. Any negative id collapses to a new ResId with the same package
	 * and -1. A positive id is resolved to names, and if its package is missing, the original is
	 * kept.
	 */
	public ResId resolveResId(final ResId resId) {
		ResId result = resId;
		if (result.getId() != 0) {
			if (result.getId() < 0) {
				result = new ResId(result.getPackageName(), -1);
			} else {
				try {
					result = result.resolveNames(context);
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Any value other than 16, 32, 96, 97 or 98 is reported as "root".
	 */
	private String describeMatchType(int type) {
		String result;
		switch (type) {
			case 96:
				result = "modal";
				break;
			case 97:
				result = "modal_cancel";
				break;
			case 16:
				result = "auto";
				break;
			case 98:
				result = "modal_fail";
				break;
			case 32:
				result = "exact";
				break;
			default:
				result = "root";
		}
		return result;
	}
}
