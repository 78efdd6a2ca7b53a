/*
 * Holds the Bundles that apply to one response at three scopes: global, per package and per
 * component. Each level can be layered on top of a parent's bundles.
 */
package mobi.dorvaza.core;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.Response;

public final class ScopedBundles {
	private final Bundle globalBundle;
	private final HashMap<String, Bundle> packageBundles;
	private final HashMap<ComponentName, Bundle> componentBundles;
	private final Uri uri;
	private final RecognitionScope scope;

	/**
	 * The response's bundles at keys 7, 3 and 0 become the global, package and component bundles.
	 * With a parent, only the parent's entries for this response's own package and component are
	 * merged in, and other parent entries are not copied. Each map therefore ends with exactly one
	 * entry.
	 */
	public ScopedBundles(ScopedBundles parent, Response response) {
		uri = response.getUri();
		scope = response.getState();

		final ComponentName component = response.getComponent();
		final String pkg = component.getPackageName();
		Bundle global;
		Bundle pkgBundle;
		Bundle cmpBundle;
		global = response.peekBundle(7);
		pkgBundle = response.peekBundle(3);
		cmpBundle = response.peekBundle(0);

		if (parent != null) {
			final Bundle parentGlobal = parent.globalBundle;
			final Bundle parentPkg = parent.packageBundles.get(pkg);
			final Bundle parentCmp = parent.componentBundles.get(component);
			
			global = BundleUtils.merge(parentGlobal, global);
			pkgBundle = BundleUtils.merge(parentPkg, pkgBundle);
			cmpBundle = BundleUtils.merge(parentCmp, cmpBundle);
		}

		this.globalBundle = global;
		this.packageBundles = new HashMap<String, Bundle>();
		this.packageBundles.put(pkg, pkgBundle);
		this.componentBundles = new HashMap<ComponentName, Bundle>();
		this.componentBundles.put(component, cmpBundle);
	}

	/**
	 * For a package or component other than the one this instance was built from, the map lookups
	 * return null. The merge then gets null for those levels.
	 */
	public Bundle getBundle(ComponentName target) {
		final String pkg = target.getPackageName();

		final Bundle pkgBundle = packageBundles.get(pkg);
		final Bundle cmpBundle = componentBundles.get(target);

		return BundleUtils.mergeAll(globalBundle, pkgBundle, cmpBundle);
	}

	public RecognitionScope getScope() {
		return scope;
	}
}
