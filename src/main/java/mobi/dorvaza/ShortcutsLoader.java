/*
 * Binds to DispatcherService with the activity's request intent and, on each connection, loads
 * shortcuts on a new thread. The thread collects the dispatcher's entries for the request URI plus
 * one entry per macro name, macros first, and posts the combined list to the activity's handler as
 * message 0. Each load returns an empty list if the binding is not connected when it runs, and the
 * result is dropped unless isActive() holds.
 */
package mobi.dorvaza;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.dorvaza.builtin.macro.MacroAgent;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.core.ResultEntry;

class ShortcutsLoader extends ServiceBinding<DispatcherBinder> implements Runnable {

	final ShortcutsActivity activity;

	@Override
	protected void onConnected(IBinder binder) {
		attach((DispatcherBinder) binder);
	}

	@Override
	protected void onDisconnected(IBinder binder) {
		detach((DispatcherBinder) binder);
	}

	protected ShortcutsLoader(ShortcutsActivity activity, Intent requestIntent) {
		// Copies the request intent and retargets it at DispatcherService, so its data and extras
		// reach the service; BIND_AUTO_CREATE creates the service if needed.
		super(new Intent(requestIntent).setClass(activity.getApplicationContext(), DispatcherService.class), Context.BIND_AUTO_CREATE);
		this.activity = activity;
	}

	protected void attach(DispatcherBinder binder) {
		// Each connection starts its own thread, so reconnecting loads again.
		new Thread(this).start();
	}

	protected void detach(DispatcherBinder binder) {
	}

	@Override
	public void run() {
		List<ResultEntry> dispatcherResults = loadDispatcherShortcuts();
		List<ResultEntry> macroResults = loadMacroShortcuts();
		List<ResultEntry> results = new ArrayList<ResultEntry>(dispatcherResults.size() + macroResults.size());
		results.addAll(macroResults);
		results.addAll(dispatcherResults);
		if (isActive()) {
			// The list is the message's obj; the handler receives it on the handler's own thread.
			Message.obtain(activity.handler, 0, results).sendToTarget();
		}
	}

	private List<ResultEntry> loadDispatcherShortcuts() {
		List<ResultEntry> results;
		if (!isConnected()) {
			results = Collections.emptyList();
		} else {
			DispatcherBinder binder = asBinder();
			results = binder.getEntries(activity.requestUri);
		}
		return results;
	}

	private List<ResultEntry> loadMacroShortcuts() {
		List<ResultEntry> results;
		if (!isConnected()) {
			results = Collections.emptyList();
		} else {
			DispatcherBinder binder = asBinder();
			// When getStatus reports 96 for the request URI, no macro entries are built.
			boolean disabled = binder.getStatus(activity.requestUri) == 96;
			if (disabled) {
				results = Collections.emptyList();
			} else {
				// Equals -65536, the type ShortcutsAdapter groups by component.
				int resultType = 0xFFFF0000;
				ComponentName componentName = new ComponentName(activity, MacroAgent.class);
				List<? extends CharSequence> macros = activity.macroManager.listNames();
				results = new ArrayList<ResultEntry>(macros.size());
				for (CharSequence macro : macros) {
					// Every macro name becomes an entry pointing at the MacroAgent component, so
					// all macros resolve to one group.
					results.add(new ResultEntry(resultType, componentName, macro));
				}
			}
		}
		return results;
	}

}
