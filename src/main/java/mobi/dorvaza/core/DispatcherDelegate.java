/*
 * Runs one dispatcher session from input to reply. submitInput asks match for ranked candidate
 * requests and sends the best through deliver, which binds the target agent on demand and hands it
 * a Request with its own uri and the extras stored for its origin; submitRequest skips matching.
 * Agents answer through the Session's handler, and onSessionIntent stores each reply in State, so
 * the next input at that uri is matched against the scope the reply left. State and the agents map
 * have their own locks, and the callback and analytics listener are read once per call.
 */
package mobi.dorvaza.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.IntentHandlerStub;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.flags.TypeFlags;
import mobi.dorvaza.core.location.LocationTracker;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.spl.matcher.module.Module;

/**
 * One dispatcher session. Input is matched against the scope the last reply at its origin left,
 * or against every agent's root module, and goes to the agent as a Request; the agents' replies
 * come back through the session's handler and go on to the callback.
 * <p>
 * Match types: 0 root, 16 auto (the scope's module first), 96 modal, 97 modal cancel, 98 modal
 * failure. Status of a uri: 96 modal scope, 16 auto scope, 32 another scope, 0 none.
 */
final class DispatcherDelegate {
	private final DispatcherService service;
	private final Uri uri;
	private final AgentRegistry registry;
	private final State state = new State();
	private final Session session;
	/**
	 * One connection per agent component, created on first delivery and kept until stop; the map's
	 * own monitor guards it.
	 */
	private final HashMap<ComponentName, AgentConnection> agents = new HashMap<ComponentName, AgentConnection>();
	private final Random random = new Random();
	/**
	 * A single callback; addCallback replaces the previous one rather than adding to it.
	 */
	private volatile DispatcherCallback callback;
	private volatile AnalyticsListener analyticsListener;

	DispatcherDelegate(DispatcherService service, Uri uri, AgentRegistry registry) {
		this.service = service;
		this.uri = uri;
		this.registry = registry;
		session = new Session(new IntentHandlerStub() {
			@Override
			public void sendIntent(Intent intent) {
				onSessionIntent(intent);
			}
		}, uri);
	}

	/**
	 * The per-uri scopes and bundles the replies left, and the origin of each request. A uri is looked
	 * up without its query, which buttons and macros add to the response uri they aim at.
	 */
	final class State {
		/**
		 * Maps each response uri to the scope and bundles its reply left.
		 */
		private final HashMap<Uri, ScopedBundles> bundles = new HashMap<Uri, ScopedBundles>();
		/**
		 * Maps each request uri to the query-free uri the request was made at, so a reply can be
		 * tied back to where the conversation stood.
		 */
		private final HashMap<Uri, Uri> origins = new HashMap<Uri, Uri>();

		/**
		 * Wipes all stored conversation state before loading. Because load returns at once after
		 * the first scan, a later init reports the same root list again.
		 */
		synchronized void init() {
			bundles.clear();
			origins.clear();
			registry.load(uri);
			final AnalyticsListener listener = analyticsListener;
			if (listener != null) {
				listener.reportInit(registry.getRootMatches());
			}
		}

		synchronized RecognitionScope getScope(Uri at) {
			final ScopedBundles scoped = bundles.get(at.buildUpon().clearQuery().build());
			return scoped != null ? scoped.getScope() : null;
		}

		synchronized Bundle getExtras(Uri at, ComponentName target) {
			final ScopedBundles scoped = bundles.get(at.buildUpon().clearQuery().build());
			final Bundle extras = scoped != null ? scoped.getBundle(target) : null;
			// Never null, so deliver can put the location without a check.
			return extras != null ? extras : new Bundle();
		}

		synchronized void putOrigin(Uri requestUri, Uri origin) {
			origins.put(requestUri, origin.buildUpon().clearQuery().build());
		}

		synchronized void putResponse(Uri responseUri, Response response) {
			// Looks the origin up by a request uri rebuilt from the response uri's tag and
			// component.
			final Uri requestUri = AppUris.buildRequestUri(responseUri, AppUris.requestTag(responseUri),
					AppUris.componentOf(responseUri));
			final Uri origin = origins.get(requestUri);
			// The new entry gets the bundles stored at that origin as its parent; an unknown
			// origin, or one with no stored reply, gives null.
			bundles.put(responseUri, new ScopedBundles(origin != null ? bundles.get(origin) : null, response));
		}
	}

	State getState() {
		return state;
	}

	void setAnalyticsListener(AnalyticsListener listener) {
		analyticsListener = listener;
	}

	void addCallback(DispatcherCallback callback) {
		this.callback = callback;
	}

	Uri getUri() {
		return uri;
	}

	Session getSession() {
		return session;
	}

	void start() {
		registry.load(uri);
	}

	void resume() {
		// Resuming only reloads the registry, which does nothing once it has loaded.
		start();
	}

	/**
	 * Lets the agents go; they are bound again on the next request.
	 */
	void stop() {
		synchronized (agents) {
			for (AgentConnection agent : agents.values()) {
				agent.unbind(service);
			}
			agents.clear();
		}
	}

	void submitInput(PendingInput input) {
		final long started = SystemClock.elapsedRealtime();
		// match never returns an empty list, so get(0) is always the top candidate.
		final Match match = match(input).get(0);
		final String tag = createTag();
		final DispatcherCallback listener = callback;
		if (listener != null) {
			// The callback hears of the input before the request goes out, under the same tag.
			listener.onInput(input, tag);
		}
		deliver(match.request, tag);
		final AnalyticsListener analytics = analyticsListener;
		if (analytics != null) {
			// The elapsed time covers matching and delivery together.
			analytics.reportMatch(input, match.root, match.exact, match.type, match.request,
					SystemClock.elapsedRealtime() - started);
		}
	}

	/**
	 * A request from an agent or a client skips matching and goes out as given.
	 */
	void submitRequest(PendingRequest request) {
		final String tag = createTag();
		final DispatcherCallback listener = callback;
		if (listener != null) {
			listener.onRequest(request, tag);
		}
		deliver(request, tag);
	}

	/**
	 * The requests the input would make, best first, without sending any.
	 */
	List<PendingRequest> findRequests(PendingInput input) {
		final List<PendingRequest> result = new ArrayList<PendingRequest>();
		for (Match match : match(input)) {
			result.add(match.request);
		}
		return result;
	}

	List<ResultEntry> getEntries(Uri at) {
		final List<ResultEntry> result = new ArrayList<ResultEntry>();
		final RecognitionScope scope = state.getScope(at);
		if (TypeFlags.isModal(scope)) {
			// A modal scope shows only its own commands, typed 96.
			registry.getEntries(scope.getResId()).collectEntries(scope.getComponent(), 96, result);
			return result;
		}
		// An auto scope's commands come first, typed 16, followed by every root module's commands,
		// typed 0.
		if (TypeFlags.isQuestion(scope)) {
			registry.getEntries(scope.getResId()).collectEntries(scope.getComponent(), 16, result);
		}
		for (RecognitionScope root : registry.getRoots()) {
			registry.getEntries(root.getResId()).collectEntries(root.getComponent(), 0, result);
		}
		return result;
	}

	/**
	 * The language a foreign scope at the uri asks for, or null.
	 */
	Locale getLocale(Uri at) {
		final RecognitionScope scope = state.getScope(at);
		return scope != null ? scope.getLocale() : null;
	}

	int getStatus(Uri at) {
		final RecognitionScope scope = state.getScope(at);
		if (scope == null) {
			return 0;
		}
		// Modal is tested first, so a scope flagged both modal and question reports 96.
		return TypeFlags.isModal(scope) ? 96 : TypeFlags.isQuestion(scope) ? 16 : 32;
	}

	/**
	 * One candidate request. root is the agent scope for a root match, exact is the conversation
	 * scope for modal and auto matches, and score is the module's rating.
	 */
	private static final class Match {
		final PendingRequest request;
		final RecognitionScope root;
		final RecognitionScope exact;
		final int type;
		final int score;

		Match(PendingRequest request, RecognitionScope root, RecognitionScope exact, int type, int score) {
			this.request = request;
			this.root = root;
			this.exact = exact;
			this.type = type;
			this.score = score;
		}
	}

	private static final Comparator<Match> BY_SCORE = new Comparator<Match>() {
		@Override
		public int compare(Match a, Match b) {
			// Highest score first. Collections.sort is stable, so ties keep the order in which the
			// agents were found.
			return b.score - a.score;
		}
	};

	/**
	 * Never empty: input no module takes goes to CatchAllAgent.
	 */
	private List<Match> match(PendingInput input) {
		final Uri origin = input.getOrigin();
		final String text = input.getText();
		final RecognitionScope scope = state.getScope(origin);
		final List<Match> result = new ArrayList<Match>();
		if (TypeFlags.isModal(scope)) {
			final List<Module.Match> matches = registry.getModule(scope.getResId()).match(text);
			final int best = matches.isEmpty() ? -1 : matches.get(0).getScore();
			// Cancel beats the module only with a higher score: best 3 and cancel 5 cancels. With
			// no matches best is -1, so any cancel match wins, while cancelScore's own -1 falls
			// through to not recognized.
			if (cancelScore(text) > best) {
				result.add(new Match(build(origin, "mobi.dorvaza.intent.action.CANCEL", scope, scope.getResId(), new Token(text, null, null)), null, scope, 97, 0));
			} else if (matches.isEmpty()) {
				result.add(new Match(build(origin, "mobi.dorvaza.intent.action.NOT_RECOGNIZED", scope, scope.getResId(), new Token(text, null, null)), null, scope, 98, 0));
			} else {
				// Modal matches keep the module's order, and no root module is consulted.
				collect(origin, text, scope, matches, null, scope, 96, result);
			}
			return result;
		}
		if (TypeFlags.isQuestion(scope)) {
			// Auto matches stay in the module's order and sit ahead of every root match, whatever
			// their scores.
			collect(origin, text, scope, registry.getModule(scope.getResId()).match(text), null, scope, 16, result);
		}
		final List<Match> roots = new ArrayList<Match>();
		for (RecognitionScope root : registry.getRoots()) {
			collect(origin, text, root, registry.getModule(root.getResId()).match(text), root, null, 0, roots);
		}
		Collections.sort(roots, BY_SCORE);
		result.addAll(roots);
		// The list is empty only when neither the scope nor any root module matched.
		if (result.isEmpty()) {
			// CatchAllAgent is addressed in this app's package and gets the raw text as its token.
			final ComponentName catchAll = new ComponentName(service, "mobi.dorvaza.builtin.catchall.CatchAllAgent");
			final PendingRequest request = new PendingRequest.Builder().setAction("mobi.dorvaza.intent.action.COMMAND")
					.setComponent(catchAll).setExtra(new Token(text, null, null)).build(origin);
			result.add(new Match(request, null, null, 0, 0));
		}
		return result;
	}

	private void collect(Uri origin, String text, RecognitionScope module, List<Module.Match> matches,
			RecognitionScope root, RecognitionScope exact, int type, List<Match> result) {
		for (Module.Match match : matches) {
			// The command id belongs to the agent's package, so it is paired with that package
			// rather than this app's.
			final ResId command = new ResId(module.getComponent().getPackageName(), match.getId());
			result.add(new Match(build(origin, "mobi.dorvaza.intent.action.COMMAND", module, command, match.getToken()),
					root, exact, type, match.getScore()));
		}
	}

	/**
	 * For cancel and not recognized, resId is the module itself rather than a command.
	 */
	private static PendingRequest build(Uri origin, String action, RecognitionScope scope, ResId resId, Token token) {
		return new PendingRequest.Builder().setAction(action).setComponent(scope.getComponent())
				.setResId(resId).setExtra(token).build(origin);
	}

	/**
	 * How well the text says "cancel", as the app's yes/no module hears it; -1 when it doesn't.
	 */
	private int cancelScore(String text) {
		// The yes/no module is the app's own, compiled once through the registry cache like any
		// agent module; the first cmd_cancel match gives the score.
		for (Module.Match match : registry.getModule(new ResId(service, R.xml.mod_confirm)).match(text)) {
			if (match.getId() == R.id.cmd_cancel) {
				return match.getScore();
			}
		}
		return -1;
	}

	private String createTag() {
		// Eight hex digits: nextInt -1 gives "ffffffff", and 255 gives "000000ff".
		return String.format("%08x", random.nextInt());
	}

	/**
	 * The request gets its own uri under the session, the bundles the replies left at its origin,
	 * and the device's location.
	 */
	private void deliver(PendingRequest pendingRequest, String tag) {
		final ComponentName component = pendingRequest.getComponent();
		// Built from the session uri, the tag and the component, the parts putResponse later reads
		// back from the response uri.
		final Uri requestUri = AppUris.buildRequestUri(uri, tag, component);
		// Extras come from the bundles stored at the request's own uri, which is its origin, for
		// the target component.
		final Bundle extras = state.getExtras(pendingRequest.getUri(), component);
		// Stored under the key LocationResolver reads for a token that names no place.
		extras.putParcelable("mobi.dorvaza.cookie.LOCATION", LocationTracker.lastKnownLocation(service));
		// Recorded before the intent goes out, so a reply that comes back at once already finds
		// its origin.
		state.putOrigin(requestUri, pendingRequest.getUri());
		final Intent intent = new Intent(pendingRequest.getAction())
				.putExtra("mobi.dorvaza.intent.extra.REQUEST", new Request(pendingRequest, requestUri, extras))
				.putExtra("mobi.dorvaza.intent.extra.SESSION", session);
		AgentConnection agent;
		synchronized (agents) {
			agent = agents.get(component);
			if (agent == null) {
				agent = new AgentConnection(component);
				agents.put(component, agent);
				// Lookup and creation share the map lock, so two deliveries can't create two
				// connections for one component. Sending happens outside the lock and is queued
				// until the agent connects.
				agent.bind(service);
			}
		}
		agent.send(intent);
	}

	private void onSessionIntent(Intent intent) {
		final String action = intent.getAction();
		// The reply is stored before the callback hears of it, so a callback that queries state
		// already sees it.
		if ("mobi.dorvaza.intent.action.PUT_RESPONSE".equals(action)) {
			final Uri to = intent.getData();
			final Response response = intent.getParcelableExtra("mobi.dorvaza.intent.extra.RESPONSE");
			state.putResponse(to, response);
			final DispatcherCallback listener = callback;
			if (listener != null) {
				listener.onResponse(to, response);
			}
		} else if ("mobi.dorvaza.intent.action.PROCESS_REQUEST".equals(action)) {
			// Requests an agent asks for go through submitRequest and get a fresh tag; any other
			// action is ignored.
			submitRequest((PendingRequest) intent.getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST"));
		}
	}

	/**
	 * A bound agent; what is sent before it connects waits for it.
	 */
	private static final class AgentConnection extends ServiceBinding<IBinder> {
		/**
		 * Holds intents sent before the connection exists; onConnected sends them in the order
		 * they were queued.
		 */
		private final ArrayList<Intent> pending = new ArrayList<Intent>();

		AgentConnection(ComponentName component) {
			// BIND_AUTO_CREATE starts the agent service if it isn't running.
			super(new Intent("mobi.dorvaza.intent.action.COMMAND").setComponent(component), Context.BIND_AUTO_CREATE);
		}

		synchronized void send(Intent intent) {
			if (isConnected()) {
				sendNow(intent);
			} else {
				pending.add(intent);
			}
		}

		@Override
		protected synchronized void onConnected(IBinder binder) {
			for (Intent intent : pending) {
				sendNow(intent);
			}
			pending.clear();
		}

		/**
		 * Nothing is dropped or queued here. After a lost connection isConnected is false, so
		 * later sends queue until the service connects again.
		 */
		@Override
		protected void onDisconnected(IBinder binder) {
		}

		private void sendNow(Intent intent) {
			try {
				IntentHandlerStub.asInterface(asBinder()).sendIntent(intent);
			} catch (RemoteException e) {
				// A dead agent surfaces as an unchecked exception to whoever sent the intent.
				throw new IllegalStateException(e);
			}
		}
	}
}
