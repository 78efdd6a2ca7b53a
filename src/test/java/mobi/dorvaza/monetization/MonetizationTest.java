package mobi.dorvaza.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.RemoteViews;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherCallback;
import mobi.dorvaza.core.DispatcherService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The licence gate, sign-in and the shop, through the dispatcher, with the stand-ins: the store
 * (stubs/com/android/vending/billing), Play services sign-in and the licence server, which refuses.
 * Each test begins in front of the checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetizationTest implements DispatcherCallback {
	/** A licensed agent as the PRO agents are; it answers only behind the gate. */
	public static class GatedAgent extends LicensedAgent {
		@Override
		protected void onLicensed(Request request) {
			request.reply((Object) "licensed");
		}
	}

	private final List<Response> responses = new CopyOnWriteArrayList<Response>();
	private Application app;
	private DispatcherBinder binder;

	/**
	 * Robolectric leaves the app's signatures unset (null, which CertificateLoader can't read); here
	 * the app is signed by no certificate, so it trusts none and no licence can pass.
	 */
	@Before
	public void bindTheDispatcher() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		LocalServer.start();
		final Intent intent = new Intent(null, AppUris.buildUri(app.getPackageName(), Locale.US)).setClass(app, DispatcherService.class);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DispatcherBinder) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		binder.attachListener(this);
	}

	@After
	public void ownNothing() {
		StandInBillingService.setPurchase(null, null);
	}

	@Override
	public void onResponse(Uri responseUri, Response response) {
		responses.add(response);
	}

	@Override
	public void onRequest(PendingRequest request, String requestTag) {
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
	}

	@Test
	public void aLicensedAgentWithoutALicenceAsksToSignIn() {
		final ComponentName gated = new ComponentName(app, GatedAgent.class);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(gated);
		binder.submitRequest(new PendingRequest(binder.getUri(), gated, new ResId(app, R.id.cmd_login), null));

		assertEquals(R.layout.bubble_monetization_try_to_login, layoutOf(awaitResponse(0)));
		assertEquals(gated, responses.get(0).getComponent());
	}

	@Test
	public void withAnAccountTheRefusingServerLeavesTheGateShut() {
		addAccount();
		final ComponentName gated = new ComponentName(app, GatedAgent.class);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(gated);
		binder.submitRequest(new PendingRequest(binder.getUri(), gated, new ResId(app, R.id.cmd_login), null));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(awaitResponse(0)));
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.builtin.PRO"));
	}

	@Test
	public void aSessionWithoutAGoogleAccountIsWelcomedWithSignIn() {
		app.getSharedPreferences(RateReceiver.PREFS_NAME, 0).edit().putBoolean(RateReceiver.DONT_BOTHER, true).commit();
		new WelcomeDispatcher(app, binder.getSession()).dispatch(binder.getUri());

		assertEquals(R.layout.bubble_login_welcome, layoutOf(awaitResponse(0)));
	}

	@Test
	public void signInFromTheBannerPicksAnAccountAndGetsNoLicence() {
		submit(LoginAgent.class, R.id.cmd_welcome_need_authorize, binder.getUri());
		assertEquals(R.layout.bubble_monetization_try_to_login, layoutOf(awaitResponse(0)));

		submit(LoginAgent.class, R.id.cmd_login, binder.getUri());
		awaitActivityForResult();
		final Account account = addAccount();
		deliverResult(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(awaitResponse(1)));
		assertEquals(account, GoogleAccounts.getPreferred(app));
	}

	@Test
	public void aPurchaseThroughTheStoreEndsUnpaid() throws Exception {
		final Uri item = binder.getUri().buildUpon().appendQueryParameter("id", "full_month").build();
		submit(MonetizationAgent.class, R.id.cmd_start_purchase, item);
		((IntentSender) awaitActivityForResult().getParcelableExtra(Intent.EXTRA_INTENT)).sendIntent(app, 0, null, null, null);
		final Intent buy = shadowOf(app).getNextStartedActivity();
		final ShadowActivity store = shadowOf(Robolectric.buildActivity(StandInBuyActivity.class, buy).setup().get());
		deliverResult(store.getResultCode(), store.getResultIntent());

		assertEquals(app.getString(R.string.monetization_purchase_error), awaitResponse(0).getValue());
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.tts.VOICE"));
	}

	@Test
	public void aPurchaseTheStoreOwnsIsRefusedByTheLicenceServerAndKept() throws Exception {
		addAccount();
		final String purchase = "{\"productId\":\"full_month\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
		StandInBillingService.setPurchase(purchase, "sig");
		submit(MonetizationAgent.class, R.id.cmd_start_purchase, binder.getUri().buildUpon().appendQueryParameter("id", "full_month").build());
		awaitActivityForResult();
		deliverResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));

		assertEquals(R.layout.bubble_monetization_login_failed, layoutOf(awaitResponse(0)));
		assertNull(LicenseManager.getInstance(app).getLicenseForPackage("mobi.dorvaza.tts.VOICE"));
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

	/** Runs the main looper until the index-th reply has come (agents answer from threads of their own). */
	private Response awaitResponse(int index) {
		final long deadline = System.currentTimeMillis() + 20000;
		while (responses.size() <= index && System.currentTimeMillis() < deadline) {
			idle();
		}
		for (int i = 0; i < 10; i++) {
			idle();
		}
		assertEquals(index + 1, responses.size());
		return responses.get(index);
	}

	private ResultReceiver resultReceiver;

	/** The agent's broadcast asking the conversation screen to start an activity for a result. */
	private Intent awaitActivityForResult() {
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
		final Bundle result = new Bundle(1);
		result.putParcelable(Intent.EXTRA_INTENT, data);
		resultReceiver.send(resultCode, result);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static int layoutOf(Response response) {
		return ((RemoteViews) response.getValue()).getLayoutId();
	}
}
