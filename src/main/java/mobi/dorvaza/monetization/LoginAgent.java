/*
 * Service agent that signs the user in with a device account, then shows the shop or resolves
 * licences. Commands from the welcome bubble move to background work, because getting a token,
 * waiting for billing and picking an account all block. Login first needs a chosen account;
 * without one it checks Play services and opens the account picker, whose result runs login again.
 * With an account it fetches a token, and when billing is bound it waits on ready before it
 * processes purchases.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Map;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.content.RemoteServiceConnection;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.GoogleAccounts;

public class LoginAgent extends LegacyAgent {

    /**
     * The token scope joins these with spaces after the oauth2: prefix, so with a single entry it
     * is oauth2: followed by that uri.
     */
    private static final Object[] SCOPES = {"https://www.googleapis.com/auth/userinfo.email"};

    private static final String TOKEN_SCOPE = "oauth2:" + TextUtils.join(" ", SCOPES);

    private static final String[] ACCOUNT_TYPES = {"com.google"};

    private RemoteServiceConnection<IInAppBillingService> billingService;
    /**
     * Records whether binding was accepted at creation. When false, the shop and login reply with
     * the old-version message instead of waiting.
     */
    private boolean billingAvailable;

    public Map<String, String> skuMap;

    /**
     * Starts closed and nothing in this class opens it. showWelcome and login block on it before
     * they touch skuMap or purchases.
     */
    ConditionVariable ready = new ConditionVariable(false);


    @Override
    public void onCreate() {
        super.onCreate();
        // The intent names the package from the billing_package string, so only that package's
        // service is bound.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getString(R.string.billing_package));
        billingService = new LoginBillingConnection(this, serviceIntent);
        billingAvailable = billingService.bind(this);
    }

    @Override
    public void onDestroy() {
        billingService.unbind(this);
        super.onDestroy();
    }

    /**
     * Welcome, login and logout run as background work because they can block, while login later
     * replies at once. Any other resource id gets no reply.
     */
    @Override
    protected void onCommand(Request req) {
        switch (req.getResIdValue()) {
            case R.id.cmd_welcome_need_authorize:
                runInBackground(req, null, R.id.cmd_welcome_need_authorize);
                break;
            case R.id.cmd_login:
                runInBackground(req, null, R.id.cmd_login);
                break;
            case R.id.cmd_login_later:
                replyNotLoggedIn(req);
                break;
            case R.id.cmd_logout:
                runInBackground(req, null, R.id.cmd_logout);
                break;
        }
    }

    @Override
    protected void onBackground(Request req, Response resp, int action) {
        switch (action) {
            case R.id.cmd_welcome_need_authorize:
                showWelcome(req);
                break;
            case R.id.cmd_login:
                handleLogin(req);
                break;
            case R.id.cmd_logout:
                logout(req);
                break;
        }
    }

    /**
     * Offers login now or later. Each button sends back a pending request whose id becomes the
     * command that onCommand handles.
     */
    @Override
    protected void onWelcome(Request req) {
        Response resp = req.createResponse();

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.bubble_login_welcome);
        views.setOnClickPendingIntent(R.id.btn_login_later, resp.createPendingRequest(R.id.cmd_login_later, R.id.cmd_login_later).createPendingIntent(this));
        views.setOnClickPendingIntent(R.id.btn_login, resp.createPendingRequest(R.id.cmd_login, R.id.cmd_login).createPendingIntent(this));
        resp.setValue(views);

        req.reply(resp);
    }

    /**
     * With no account, replies with a bubble whose button sends the welcome action back to this
     * agent. Otherwise it shows the shop once ready opens, or the old-version message when billing
     * could not be bound.
     */
    public void showWelcome(Request req) {

        if (GoogleAccounts.getAccount(this) == null) {
            Response resp = req.createResponse();
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.bubble_monetization_try_to_login);
            views.setOnClickPendingIntent(R.id.btn_login, new PendingRequest.Builder("mobi.dorvaza.intent.action.WELCOME", this, LoginAgent.class).build(req).createPendingIntent(this));
            resp.setValue(views);
            req.reply(resp);
            return;
        }
        if (!billingAvailable) {
            req.reply(getString(R.string.monetization_gp_old_version));
        } else {
            ready.block();
            req.reply(MonetizationHelper.buildShopResponse(this, req, skuMap));
        }
    }

    /**
     * Without an account, account selection starts instead. The picker's result returns through
     * onRequestResult as cmd_login_pick.
     */
    private void handleLogin(Request req) {
        Account account = GoogleAccounts.getAccount(this);
        if (account == null) {
            checkPlayServices(req);
        } else {
            Log.i("Auth", "before getToken");
            try {
                // The token is discarded; the call only shows that the account can authorise. A
                // recoverable failure launches the consent activity, whose result runs login
                // again.
                getToken(this, account);
            } catch (UserRecoverableAuthException ex) {
                ex.printStackTrace();
                startActivityWithResult(req, null, ex.getIntent(), R.id.cmd_login);
                return;
            } catch (GoogleAuthException ex) {
                ex.printStackTrace();
                showLoginFailed(req);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                showLoginFailed(req);
                return;
            }
            Log.i("Auth", "before InAppProcess");

            if (!billingAvailable) {
                req.reply(getString(R.string.monetization_gp_old_version));
            } else {
                // Waits for billing and processes pending purchases before the reply resolves
                // licences.
                awaitAndBind();
                req.reply(MonetizationHelper.resolveResponse(this, req));
            }
        }
    }

    /**
     * Only the listed status codes get a reply; any other code sends nothing on the request.
     */
    private void checkPlayServices(Request req) {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        PendingIntent errorIntent = GooglePlayServicesUtil.getErrorPendingIntent(statusCode, this, 0);
        switch (statusCode) {
            case ConnectionResult.SUCCESS: {
                Intent pickerIntent = AccountPicker.newChooseAccountIntent(null, null,
                        ACCOUNT_TYPES, false, null, null, null, null);
                // The chosen account returns to onRequestResult, which stores its name and retries
                // login.
                startActivityWithResult(req, null, pickerIntent, R.id.cmd_login_pick);
                return;
            }
            case ConnectionResult.SERVICE_MISSING:
                startIntentSenderWithResult(req, null, errorIntent.getIntentSender(), 0);
                req.reply(getString(R.string.monetization_gs_missing));
                return;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                startIntentSenderWithResult(req, null, errorIntent.getIntentSender(), 0);
                req.reply(getString(R.string.monetization_gs_update_required));
                return;
            case ConnectionResult.SERVICE_INVALID:
                startIntentSenderWithResult(req, null, errorIntent.getIntentSender(), 0);
                req.reply(getString(R.string.monetization_gs_invalid));
                return;
        }
    }

    private void replyNotLoggedIn(Request req) {
        req.reply(getString(R.string.monetization_not_logged_in));
    }

    private void showLoginFailed(Request req) {
        Response resp = req.createResponse();

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.bubble_monetization_login_failed);
        views.setOnClickPendingIntent(R.id.btn_login, new PendingRequest.Builder("mobi.dorvaza.intent.action.WELCOME", this, LoginAgent.class).build(req).createPendingIntent(this));
        resp.setValue(views);
        req.reply(resp);
    }

    /**
     * Invalidates a fresh token for the preferred account and forgets the stored account. Token
     * errors are ignored so the account is still cleared. It ends by showing the welcome bubble
     * again.
     */
    private void logout(Request req) {
        Account account = GoogleAccounts.getPreferred(this);
        if (account != null) {
            try {
                GoogleAuthUtil.invalidateToken(this, getToken(this, account));
            } catch (Exception ex) {
            }
            GoogleAccounts.clear(this);
        }
        onWelcome(req);
    }

    /**
     * A picked account is saved and login retried, and granted consent retries login. Cancelling
     * either shows the login-failed bubble, and other result codes get no reply.
     */
    @Override
    protected void onRequestResult(Request req, Response resp, int action, int resultCode, Intent data) {
        switch (action) {
            case R.id.cmd_login_pick: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        GoogleAccounts.setName(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        runInBackground(req, resp, R.id.cmd_login);
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        showLoginFailed(req);
                        break;
                    }
                }
                break;
            }
            case R.id.cmd_login: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        runInBackground(req, resp, R.id.cmd_login);
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        showLoginFailed(req);
                        break;
                    }
                }
                break;
            }
        }
    }



    /**
     * Uses the fixed TOKEN_SCOPE. The call can block on the network, so callers in this class run
     * it as background work.
     */
    public static String getToken(Context ctx, Account account) throws GoogleAuthException, IOException {
        return getToken(ctx, account.name);
    }

    public static String getToken(Context ctx, String accountName) throws GoogleAuthException, IOException {
        return GoogleAuthUtil.getToken(ctx, accountName, TOKEN_SCOPE);
    }

    private void awaitAndBind() {
        ready.block();
        BillingHelper.processPurchases(this);
    }
}
