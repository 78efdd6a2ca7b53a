/*
 * Combines bundles into a new one by copying them in order with putAll.
 */
package mobi.dorvaza.core;

import android.os.Bundle;

/**
 * Merges of scoped bundles; either side may be null.
 */
public final class BundleUtils {
	private BundleUtils() {
	}

	/**
	 * The own bundle's keys win, an explicit null among them too, so a reply can clear a slot.
	 */
	public static Bundle merge(Bundle parent, Bundle own) {
		return mergeAll(parent, own);
	}

	/**
	 * Later bundles win; nulls are skipped, and null comes back when all are null.
	 */
	public static Bundle mergeAll(Bundle... bundles) {
		Bundle result = null;
		for (Bundle bundle : bundles) {
			if (bundle != null) {
				if (result == null) {
					result = new Bundle();
				}
				// putAll copies every mapping, nulls included: {a=1, b=2} followed by {b=null}
				// gives {a=1, b=null}.
				result.putAll(bundle);
			}
		}
		return result;
	}
}
