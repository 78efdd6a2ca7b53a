/*
 * Drives the monetization agents through the dispatcher binder and checks the responses the client
 * collects. Each test submits a PendingRequest naming an agent and a command, then awaits a
 * response whose RemoteViews layout or string value shows the outcome. Setup starts LocalServer
 * and binds a client signed by no certificate; teardown clears StandInBillingService's purchase,
 * so no test sees another's. No activity is run for a result: awaitActivityForResult takes the
 * agent's broadcast and its ResultReceiver, and deliverResult answers through that receiver.
 */
package mobi.dorvaza.monetization;

import static mobi.dorvaza.core.DispatcherClient.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.RemoteViews;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;

import localserver.LocalServer;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherClient;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.GoogleAccounts;
import mobi.dorvaza.welcome.RateReceiver;
import mobi.dorvaza.welcome.WelcomeDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The licence gate, sign-in and the shop, through the dispatcher, with the stand-ins: the store
 * (stubs/com/android/vending/billing), Play services sign-in and the licence server, which refuses.
 * Each test begins in front of the checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {
	/** A licensed agent as the PRO agents are; it answers only behind the gate. */
	public static class GatedAgent extends LicensedAgent {
		@Override
		protected void onLicensed(Request request) {
			request.reply((Object) "licensed");
		}
	}

	private DispatcherClient client;
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindTheDispatcher() {
		LocalServer.start();
		client = DispatcherClient.signedByNone();
		app = client.app;
		binder = client.binder;
	}

	@After
	public void ownNothing() {
		StandInBillingService.setPurchase(null, null);
	}

	@Test
	public void aLicensedAgentWithoutALicenceAsksToSignIn() {
		final ComponentName gated = new ComponentName(app, GatedAgent.class);
		// The agent class is added to the package manager as a service so that the binder can
		// resolve its component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(gated);
		binder.submitRequest(new PendingRequest(binder.getUri(), gated, new ResId(app, R.id.cmd_login), null));

		assertEquals(R.layout.bubble_monetization_try_to_login, layoutOf(client.await(0, 1).get(0)));
		// The first response carries the agent's own component, not the dispatcher's.
		assertEquals(gated, client.responses.get(0).getComponent());
	}

	@Test
	public void withAnAccountTheRefusingServerLeavesTheGateShut() {
		addAccount();
		final ComponentName gated = new ComponentName(app, GatedAgent.class);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(gated);
		binder.submitRequest(new PendingRequest(binder.getUri(), gated, new ResId(app, R.id.cmd_login), null));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(client.await(0, 1).get(0)));
		// With an account present the request reaches the licence server, which refuses, so no
		// licence is stored for the PRO package.
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.builtin.PRO"));
	}

	@Test
	public void aSessionWithoutAGoogleAccountIsWelcomedWithSignIn() {
		// DONT_BOTHER is written before dispatch, and the expected first response is the sign-in
		// welcome.
		app.getSharedPreferences(RateReceiver.PREFS_NAME, 0).edit().putBoolean(RateReceiver.DONT_BOTHER, true).commit();
		new WelcomeDispatcher(app, binder.getSession()).dispatch(binder.getUri());

		assertEquals(R.layout.bubble_login_welcome, layoutOf(client.await(0, 1).get(0)));
	}

	@Test
	public void signInFromTheBannerPicksAnAccountAndGetsNoLicence() {
		submit(LoginAgent.class, R.id.cmd_welcome_need_authorize, binder.getUri());
		assertEquals(R.layout.bubble_monetization_try_to_login, layoutOf(client.await(0, 1).get(0)));

		submit(LoginAgent.class, R.id.cmd_login, binder.getUri());
		awaitActivityForResult();
		// The account is added only after the picker has been requested, as one added inside the
		// picker would be. The result names it by KEY_ACCOUNT_NAME, and it then becomes the
		// preferred account.
		final Account account = addAccount();
		deliverResult(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(client.await(1, 1).get(0)));
		assertEquals(account, GoogleAccounts.getPreferred(app));
	}

	@Test
	public void aPurchaseThroughTheStoreEndsUnpaid() throws Exception {
		final Uri item = binder.getUri().buildUpon().appendQueryParameter("id", "full_month").build();
		submit(MonetizationAgent.class, R.id.cmd_start_purchase, item);
		((IntentSender) awaitActivityForResult().getParcelableExtra(Intent.EXTRA_INTENT)).sendIntent(app, 0, null, null, null);
		// The broadcast's EXTRA_INTENT is an IntentSender; sending it records the buy intent on
		// the app, which is built into StandInBuyActivity, whose result is passed back unchanged.
		final Intent buy = shadowOf(app).getNextStartedActivity();
		final ShadowActivity store = shadowOf(Robolectric.buildActivity(StandInBuyActivity.class, buy).setup().get());
		deliverResult(store.getResultCode(), store.getResultIntent());

		assertEquals(app.getString(R.string.monetization_purchase_error), client.await(0, 1).get(0).getValue());
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.tts.VOICE"));
	}

	@Test
	public void aPurchaseTheStoreOwnsIsRefusedByTheLicenceServerAndKept() throws Exception {
		addAccount();
		final String purchase = "{\"productId\":\"full_month\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
		// The store is given this purchase up front, so the agent's purchase flow finds it already
		// owned.
		StandInBillingService.setPurchase(purchase, "sig");
		submit(MonetizationAgent.class, R.id.cmd_start_purchase, binder.getUri().buildUpon().appendQueryParameter("id", "full_month").build());
		awaitActivityForResult();
		deliverResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(client.await(0, 1).get(0)));
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.tts.VOICE"));
		// A fresh binding to StandInBillingService still lists the purchase after the licence
		// server refused it, so the refusal does not consume it.
		final IInAppBillingService store = IInAppBillingService.Stub.asInterface(Robolectric.setupService(StandInBillingService.class).onBind(null));
		assertEquals(purchase, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0));
	}

	private Account addAccount() {
		final Account account = new Account("user@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		return account;
	}

	private void submit(Class<?> agent, int command, Uri origin) {
		binder.submitRequest(new PendingRequest(origin, new ComponentName(app, agent), new ResId(app, command), null));
	}

	/**
	 * Set by awaitActivityForResult and read by deliverResult, so the two must be called in that
	 * order within a test.
	 */
	private ResultReceiver resultReceiver;

	/** The agent's broadcast asking the conversation screen to start an activity for a result. */
	private Intent awaitActivityForResult() {
		// Polls the app's recorded broadcasts for up to 20 s, idling the dispatcher between polls.
		// They are cleared once the broadcast is found, so a later call waits for a new one.
		final long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
				if ("mobi.dorvaza.client.AssistantAgent.intent.action.START_ACTIVITY_FOR_RESULT".equals(broadcast.getAction())) {
					shadowOf(app).clearBroadcastIntents();
					resultReceiver = broadcast.getParcelableExtra("mobi.dorvaza.client.AssistantAgent.intent.extra.RESULT_RECEIVER");
					return broadcast;
				}
			}
			idle();
		}
		throw new AssertionError("no activity started for a result");
	}

	/** Hands the activity's result back, as the conversation screen's ActivityResultReceiver does. */
	private void deliverResult(int resultCode, Intent data) {
		// The data travels in a one-entry Bundle under EXTRA_INTENT, and idle then lets the agent
		// handle it before the test reads responses.
		final Bundle result = new Bundle(1);
		result.putParcelable(Intent.EXTRA_INTENT, data);
		resultReceiver.send(resultCode, result);
		idle();
	}

	private static int layoutOf(Response response) {
		// Only for responses whose value is RemoteViews; the purchase error test reads a string
		// value directly instead.
		return ((RemoteViews) response.getValue()).getLayoutId();
	}
}
