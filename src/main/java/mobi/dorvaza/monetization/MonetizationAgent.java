/*
 * Runs the in-app shop. It binds the billing service on creation, shows the catalogue once ready
 * opens, and starts a purchase from the id query parameter of the request origin. The store's
 * result returns to onRequestResult under request code 1001. A successful purchase goes to a
 * consume thread and to a background task that processes purchases and replies with the purchased
 * response. Failures reply with an error text instead of leaving the request open.
 */
package mobi.dorvaza.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.Map;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.content.RemoteServiceConnection;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.Logger;

public class MonetizationAgent extends LegacyAgent {

    private RemoteServiceConnection<IInAppBillingService> billingService;
    private boolean billingAvailable;

    public Map<String, String> skuMap;

    /**
     * Starts closed and is never opened in this class; the shop waits on it before reading skuMap.
     */
    ConditionVariable ready = new ConditionVariable(false);

    @Override
    public void onCreate() {
        super.onCreate();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getString(R.string.billing_package));
        billingService = new MonetizationBillingConnection(this, serviceIntent);
        billingAvailable = billingService.bind(this);
    }

    @Override
    public void onDestroy() {
        billingService.unbind(this);
        super.onDestroy();
    }

    /**
     * Shopping and purchase start run in the background because they block on billing, while
     * purchase result commands reply directly. Unknown ids get no reply.
     */
    @Override
    protected void onCommand(Request req) {
        switch (req.getResIdValue()) {
            case R.id.cmd_monetization_go_shopping:
                runInBackground(req, null, R.id.cmd_monetization_go_shopping);
                break;
            case R.id.cmd_start_purchase:
                runInBackground(req, null, R.id.cmd_start_purchase);
                break;
            case R.id.cmd_purchase_successful:
                req.reply(getString(R.string.monetization_purchase_successful));
                break;
            case R.id.cmd_purchase_failed:
                req.reply(getString(R.string.monetization_purchase_failed));
                break;
        }
    }

    @Override
    protected void onBackground(Request req, Response resp, int action) {
        switch (action) {
            case R.id.cmd_monetization_go_shopping:
                if (!billingAvailable) {
                    req.reply(getString(R.string.monetization_gp_old_version));
                    break;
                }
                ready.block();
                req.reply(MonetizationHelper.buildShopResponse(this, req, skuMap));
                break;
            case R.id.cmd_start_purchase:
                startPurchase(req);
                break;
            default:
                super.onBackground(req, resp, action);
                break;
        }
    }

    @Override
    protected void onBackgroundTask(Bundle args, int action) {
        switch (action) {
            case R.id.cmd_process_purchase:
                processPurchase(args);
                break;
            default:
                super.onBackgroundTask(args, action);
        }
    }


    /**
     * Asks billing API version 3 for a buy intent for the item id, with type inapp and an empty
     * developer payload. It launches that intent under request code 1001, which onRequestResult
     * matches. A remote error or a missing buy intent ends in the generic billing error reply.
     */
    private void startPurchase(Request req) {
        Uri uri = req.getOrigin();
        String id = uri.getQueryParameter("id");
        try {
            IInAppBillingService billingBinder = billingService.getInterface();
            Bundle buyIntentBundle = billingBinder.getBuyIntent(3, getPackageName(),
                    id, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderWithResult(req, req.createResponse(), pendingIntent.getIntentSender(), 1001);
            return;
        } catch (RemoteException ex) {
            Logger.error("Can't get buy intent", ex);
        } catch (Exception ex) {
            Logger.error("Can't obtain user token", ex);
        }
        req.reply("Billing Error");
    }

    /**
     * Request and response travel in the task bundle under the agent arg keys. On success the
     * reply is the response built for the purchase; on any failure the original response carries
     * the purchase error text.
     */
    private void processPurchase(Bundle args) {
        Request req = args.getParcelable("mobi.dorvaza.agent.arg.REQUEST");
        Response resp = args.getParcelable("mobi.dorvaza.agent.arg.RESPONSE");
        try {
            BillingHelper.processPurchases(this);
            resp = MonetizationHelper.resolvePurchasedResponse(this, req);
        } catch (Exception ex) {
            Logger.error("Can't purchase license", ex);
            resp.setValue(getString(R.string.monetization_purchase_error));
        }
        req.reply(resp);
    }

    @Override
    protected void onRequestResult(Request req, Response resp, int requestCode, int resultCode, Intent data) {
        // Only an OK result under code 1001 counts as a purchase. Any other code or result replies
        // with the error text and logs the result code.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            //purchase
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            consumePurchase(purchaseData);

            Bundle args = new Bundle(2);
            args.putParcelable("mobi.dorvaza.agent.arg.REQUEST", req);
            args.putParcelable("mobi.dorvaza.agent.arg.RESPONSE", resp);
            runTaskInBackground(args, R.id.cmd_process_purchase);
        } else {
            resp.setValue(getString(R.string.monetization_purchase_error));
            Logger.log("Billing", "Billing returned " + resultCode);
            req.reply(resp);
        }
    }

    /**
     * Consumption runs on its own thread alongside purchase processing, with no ordering between
     * the two.
     */
    private void consumePurchase(String purchaseData) {
        new Thread(new ItemAcquiredTask(this, purchaseData)).start();
    }
}
