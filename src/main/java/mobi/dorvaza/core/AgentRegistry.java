/*
 * Holds the agent list and caches of compiled modules and shortcut entries, all guarded by this
 * object's lock. load scans the package manager once and fills the root scopes, compiling each
 * root module along the way. getModule, getEntries and the root getters then serve from the
 * caches.
 */
package mobi.dorvaza.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.core.entries.ComponentEntries;
import mobi.dorvaza.core.entries.ComponentRecord;
import mobi.dorvaza.spl.matcher.module.Module;

/**
 * The agents and their modules. An agent is a service that takes the COMMAND action for the app's
 * uris; its root module is the xml resource its "mobi.dorvaza.MODULE" meta-data names. Modules
 * are compiled once, on first use.
 */
final class AgentRegistry {
	private final Context context;
	private final ArrayList<RecognitionScope> roots = new ArrayList<RecognitionScope>();
	private final HashMap<ResId, ComponentEntries> entries = new HashMap<ResId, ComponentEntries>();
	private final HashMap<ResId, Module> modules = new HashMap<ResId, Module>();
	/**
	 * Set after the first scan; later calls to load return at once, whatever uri they pass.
	 */
	private boolean loaded;

	AgentRegistry(Context context) {
		this.context = context;
	}

	/**
	 * Finds the agents answering the given app uri; only exported services and the app's own
	 * count.
	 */
	synchronized void load(Uri appUri) {
		if (loaded) {
			return;
		}
		final PackageManager packages = context.getPackageManager();
		final Intent intent = new Intent("mobi.dorvaza.intent.action.COMMAND").setData(appUri);
		for (ResolveInfo info : packages.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
			final ServiceInfo service = info.serviceInfo;
			if (!service.exported && !service.packageName.equals(context.getPackageName())) continue;
			// getInt gives 0 when the key is absent, so a service without the meta-data entry is
			// skipped just like one with no meta-data bundle.
			if (service.metaData == null || service.metaData.getInt("mobi.dorvaza.MODULE", 0) == 0) continue;
			final ComponentName component = new ComponentName(service.packageName, service.name);
			final ResId moduleId = new ResId(service.packageName, service.metaData.getInt("mobi.dorvaza.MODULE"));
			// Compiling now makes a broken or missing module fail during load rather than at the
			// first match.
			getModule(moduleId);
			roots.add(new RecognitionScope(component, moduleId, 0));
		}
		loaded = true;
	}

	synchronized Module getModule(ResId moduleId) {
		Module module = modules.get(moduleId);
		if (module == null) {
			try {
				module = Module.load(context.getPackageManager().getResourcesForApplication(moduleId.getPackageName()), moduleId.getId());
			} catch (PackageManager.NameNotFoundException e) {
				// A package that has gone away becomes an unchecked exception.
				throw new IllegalStateException(e);
			}
			modules.put(moduleId, module);
		}
		return module;
	}

	synchronized List<RecognitionScope> getRoots() {
		// Returns a copy, so callers can iterate it outside this lock.
		return new ArrayList<RecognitionScope>(roots);
	}

	/**
	 * The module's commands, each with the example phrases the shortcuts list shows.
	 */
	synchronized ComponentEntries getEntries(ResId moduleId) {
		ComponentEntries result = entries.get(moduleId);
		if (result == null) {
			final ArrayList<ComponentRecord> records = new ArrayList<ComponentRecord>();
			// One record per command, in the module's command order.
			for (Module.Command command : getModule(moduleId).getCommands()) {
				records.add(new ComponentRecord(command.getExamples()));
			}
			result = new ComponentEntries(moduleId, records);
			entries.put(moduleId, result);
		}
		return result;
	}

	synchronized SparseArray<ArrayList<RecognitionScope>> getRootMatches() {
		final SparseArray<ArrayList<RecognitionScope>> result = new SparseArray<ArrayList<RecognitionScope>>();
		// Key 0 is the root match type that DispatcherDelegate uses.
		result.put(0, new ArrayList<RecognitionScope>(roots));
		return result;
	}
}
