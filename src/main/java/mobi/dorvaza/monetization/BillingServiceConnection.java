/*
 * Connects to the billing service through RemoteServiceConnection. It turns the connect callback
 * into opening a caller-supplied ConditionVariable and the disconnect callback into closing it.
 * BillingHelper.processPurchases blocks on that condition right after bind, so the open is what
 * releases it to use getInterface().
 */
package mobi.dorvaza.monetization;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;

import mobi.dorvaza.content.RemoteServiceConnection;

public class BillingServiceConnection extends RemoteServiceConnection {

    /**
     * Supplied by the caller. It is closed on disconnect, so a later block() waits again until the
     * service reconnects.
     */
    private ConditionVariable openCondition;

    @Override
    protected void onConnected(IInterface service) {
        openGate((IInAppBillingService) service);
    }

    @Override
    protected void onDisconnected(IInterface service) {
        closeGate((IInAppBillingService) service);
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return asBillingInterface(binder);
    }

    public BillingServiceConnection(Intent intent, ConditionVariable condition) {
        // BIND_AUTO_CREATE starts the service if it is not already running when bound.
        super(intent, Context.BIND_AUTO_CREATE);
        openCondition = condition;
    }

    protected IInAppBillingService asBillingInterface(IBinder binder) {
        return IInAppBillingService.Stub.asInterface(binder);
    }

    protected void openGate(IInAppBillingService billing) {
        openCondition.open();
    }

    protected void closeGate(IInAppBillingService billing) {
        openCondition.close();
    }
}
