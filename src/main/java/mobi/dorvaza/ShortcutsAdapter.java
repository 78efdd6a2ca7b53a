/*
 * Turns a flat list of result entries into groups for an expandable list. Entries of type -65536
 * or 0 are gathered into one list per resolved component; types 16 and 32 become standalone
 * standard entries, type 96 standalone macro entries, and all other types are dropped. Component
 * lists are sorted by package, and each standalone set goes right after the list whose component
 * equals firstComponent of that set, or at the end otherwise. A group is either a List of entries,
 * which expands, or a single ResultEntry, which submits when clicked.
 */
package mobi.dorvaza;

import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.dorvaza.core.ResultEntry;
import mobi.dorvaza.ru.R;

class ShortcutsAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	final ShortcutsActivity activity;

	/**
	 * Mixed list of List<ResultEntry> and ResultEntry; every method branches on which kind sits at
	 * a position.
	 */
	private List<Object> groups;

	public ShortcutsAdapter(ShortcutsActivity activity, List<ResultEntry> results) {
		this.activity = activity;
		List<List<ResultEntry>> userResults = new ArrayList<List<ResultEntry>>();
		List<ResultEntry> standardResults = new ArrayList<ResultEntry>();
		List<ResultEntry> macroResults = new ArrayList<ResultEntry>();
		for (ResultEntry entry : results) {
			switch (entry.getType()) {
			// -65536 is the value ShortcutsLoader gives macro-name entries, so those are grouped
			// by component alongside type 0.
			case -65536:
			case 0:
				// group entries by the component that provides them
				List<ResultEntry> list = null;
				// Linear search comparing resolved components; entries A(X), B(Y), C(X) yield
				// groups [A, C] and [B], in order of first appearance.
				for (List<ResultEntry> sublist : userResults) {
					if (activity.resolveEntry(sublist.get(0)).equals(activity.resolveEntry(entry))) {
						list = sublist;
						break;
					}
				}
				if (list == null) {
					list = new ArrayList<ResultEntry>();
					userResults.add(list);
				}
				list.add(entry);
				break;
			case 16:
			case 32:
				standardResults.add(entry);
				break;
			case 96:
				macroResults.add(entry);
				break;
			default:
				break;
			}
		}
		Comparator<Object> packageComparator = new PackageComparator(activity);
		// Collections.sort is stable, so groups from the same package keep their first-appearance
		// order.
		Collections.sort(userResults, packageComparator);
		groups = new ArrayList<Object>(userResults.size() + standardResults.size() + macroResults.size());
		ComponentName dispatcher = activity.firstComponent(standardResults);
		ComponentName macro = activity.firstComponent(macroResults);
		boolean macrosAdded = false;
		boolean dispatcherAdded = false;
		for (List<ResultEntry> sublist : userResults) {
			ComponentName current = activity.resolveEntry(sublist.get(0));
			groups.add(sublist);
			// Both checks run, so one component group can be followed by the standard entries and
			// then the macro entries.
			if (current.equals(dispatcher)) {
				groups.addAll(standardResults);
				dispatcherAdded = true;
			}
			if (current.equals(macro)) {
				groups.addAll(macroResults);
				macrosAdded = true;
			}
		}
		// Unplaced sets go last, standard entries before macro entries.
		if (!dispatcherAdded) {
			groups.addAll(standardResults);
		}
		if (!macrosAdded) {
			groups.addAll(macroResults);
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getChildrenCount(int groupPosition) {
		Object group = groups.get(groupPosition);
		return group instanceof List ? ((List<ResultEntry>) group).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<ResultEntry> group = (List<ResultEntry>) groups.get(groupPosition);
		return group.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		Object group = groups.get(groupPosition);
		// Type 0 for lists and 1 for single entries lets the list recycle only views of the
		// matching layout.
		return group instanceof List ? 0 : 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Object group = groups.get(groupPosition);
		// A recycled view already has the right layout because getGroupType splits the two kinds.
		if (convertView == null) {
			if (group instanceof List) {
				convertView = activity.getLayoutInflater().inflate(R.layout.itm_shortcut_group, parent, false);
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.itm_shortcut, parent, false);
			}
		}
		if (group instanceof List) {
			@SuppressWarnings("unchecked")
			List<ResultEntry> resultEntries = (List<ResultEntry>) group;
			activity.bindServiceInfo(resultEntries, convertView, isExpanded);
		} else {
			activity.bindEntry((ResultEntry) group, convertView);
		}
		return convertView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Only list groups reach here, since single-entry groups report zero children.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.itm_shortcut, parent, false);
		}
		List<ResultEntry> group = (List<ResultEntry>) groups.get(groupPosition);
		ResultEntry result = group.get(childPosition);
		activity.bindEntry(result, convertView);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		List<ResultEntry> group = (List<ResultEntry>) groups.get(groupPosition);
		ResultEntry res = group.get(childPosition);
		activity.submitEntry(res);
		// Returning true marks the click handled.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		Object group = groups.get(groupPosition);
		if (group instanceof ResultEntry) {
			ResultEntry r = (ResultEntry) group;
			activity.submitEntry(r);
			return true;
		} else {
			// Returning false lets ExpandableListView expand or collapse the list group.
			return false;
		}
	}

}
