/*
 * Binds to the in-app billing service for a MonetizationAgent. When billing version 3 "inapp" is
 * supported, it fills the agent's skuMap with prices for the full shop item list, then opens the
 * agent's ready condition. That map is what ItemAcquiredTask reads to price purchase events.
 */
package mobi.dorvaza.monetization;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import mobi.dorvaza.content.RemoteServiceConnection;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.Logger;

public class MonetizationBillingConnection extends RemoteServiceConnection {

    final MonetizationAgent agent;

    @Override
    protected void onConnected(IInterface service) {
        IInAppBillingService billing = (IInAppBillingService) service;
        onConnectedBilling(billing);
    }

    @Override
    protected void onDisconnected(IInterface service) {
        onDisconnectedBilling((IInAppBillingService) service);
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return toBillingInterface(binder);
    }

    public MonetizationBillingConnection(MonetizationAgent agent, Intent bindIntent) {
        super(bindIntent, Context.BIND_AUTO_CREATE);
        this.agent = agent;
    }

    protected IInAppBillingService toBillingInterface(IBinder binder) {
        return IInAppBillingService.Stub.asInterface(binder);
    }

    protected void onConnectedBilling(IInAppBillingService billing) {
        try {
            // billing API version 3; 0 means supported
            int response = billing.isBillingSupported(3, agent.getPackageName(), "inapp");
            // If billing is not supported, skuMap is left unchanged and only a warning is logged.
            if (response != 0) {
                Logger.warn("Billing returned " + response);
            } else {
                String[] itemIds = agent.getResources().getStringArray(R.array.shopping_items_ids_full);
                agent.skuMap = BillingHelper.getSkuPrices(billing, agent.getPackageName(), itemIds);
            }
        } catch (RemoteException e) {
            Logger.error("Billing is not supported", e);
        }
        // Opened on every connect, including failures, so waiting threads do not block forever.
        agent.ready.open();
    }

    /**
     * Unlike the login connection, ready stays open after a disconnect, and the last loaded prices
     * stay in use.
     */
    protected void onDisconnectedBilling(IInAppBillingService billing) {
    }
}
