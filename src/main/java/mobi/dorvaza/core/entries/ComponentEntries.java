/*
 * Pairs a ResId with its component records and expands them into ResultEntry objects.
 */
package mobi.dorvaza.core.entries;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Collection;

import mobi.dorvaza.base.ResId;
import mobi.dorvaza.core.ResultEntry;

public class ComponentEntries {
	public final ResId resId;
	public final ArrayList<ComponentRecord> items;

	public ComponentEntries(final ResId resId, ArrayList<ComponentRecord> items) {
		this.resId = resId;
		this.items = items;
	}

	/**
	 * Appends one entry per entry name, record by record, to the caller's collection. Nothing is
	 * added when items is empty.
	 */
	public void collectEntries(ComponentName component, int type, Collection<ResultEntry> entries) {
		for (ComponentRecord componentRecord : items) {
			for (String entry : componentRecord.entryNames) {
				entries.add(new ResultEntry(type, component, entry));
			}

		}
	}
}
