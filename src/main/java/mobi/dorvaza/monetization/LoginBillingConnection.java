/*
 * Binds to the in-app billing service for a LoginAgent. On connect it loads the prices of the
 * configured shop items into the agent's skuMap and opens the agent's ready condition. On
 * disconnect it closes that condition again. The base RemoteServiceConnection converts the binder
 * with asInterface and then calls onConnected or onDisconnected.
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

public class LoginBillingConnection extends RemoteServiceConnection {

    final LoginAgent loginAgent;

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

    public LoginBillingConnection(LoginAgent loginAgent, Intent bindIntent) {
        super(bindIntent, Context.BIND_AUTO_CREATE);
        this.loginAgent = loginAgent;
    }

    protected IInAppBillingService toBillingInterface(IBinder binder) {
        return IInAppBillingService.Stub.asInterface(binder);
    }

    protected void onConnectedBilling(IInAppBillingService billing) {
        try {
            // billing API version 3; 0 means supported
            int response = billing.isBillingSupported(3, loginAgent.getPackageName(), "inapp");
            // If billing is unsupported, skuMap is left unchanged.
            if (response != 0) {
                Logger.warn("Billing returned " + response);
            } else {
                String[] itemIds = loginAgent.getResources().getStringArray(R.array.shopping_items_ids_full);
                loginAgent.skuMap = BillingHelper.getSkuPrices(billing, loginAgent.getPackageName(), itemIds);
            }
        } catch (RemoteException e) {
            Logger.error("Billing is not supported", e);
        }
        // Opened even after an error or unsupported billing, so threads waiting on ready are
        // released with whatever prices were set.
        loginAgent.ready.open();
    }

    protected void onDisconnectedBilling(IInAppBillingService billing) {
        // Closing makes later waiters block until the service reconnects.
        loginAgent.ready.close();
    }
}
