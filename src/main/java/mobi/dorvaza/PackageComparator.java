/*
 * Orders groups of result entries by the package name of the component resolved from each group's
 * first entry.
 */
package mobi.dorvaza;

import android.content.ComponentName;

import java.util.Comparator;
import java.util.List;

import mobi.dorvaza.core.ResultEntry;

class PackageComparator implements Comparator<Object> {

	final ShortcutsActivity activity;

	PackageComparator(ShortcutsActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object object1, Object object2) {
		// Casts raw Objects to entry lists; any other object throws ClassCastException.
		return comparePackages((List<ResultEntry>) object1, (List<ResultEntry>) object2);
	}

	public int comparePackages(List<ResultEntry> list1, List<ResultEntry> list2) {
		// Groups are never empty, since the adapter creates each one with an entry.
		assert list1.size() > 0 && list2.size() > 0;
		ComponentName name1 = activity.resolveEntry(list1.get(0));
		ComponentName name2 = activity.resolveEntry(list2.get(0));
		// Plain String order, so "a.b" sorts before "a.c"; groups of the same package compare
		// equal.
		return name1.getPackageName().compareTo(name2.getPackageName());
	}

}
