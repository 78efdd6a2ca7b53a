/*
 * Wraps one LicenseManager.sendPurchase call as a Callable for the manager's executor. "token" is
 * the account name and "payload" is the order id, passed in that order.
 */
package mobi.dorvaza.monetization;

import java.io.IOException;
import java.util.concurrent.Callable;

final class PurchaseTask implements Callable<Void> {

    final LicenseManager owner;
    private final String token;
    private final String payload;
    private final String signature;

    @Override
    public Void call() throws IOException {
        return execute();
    }

    public PurchaseTask(LicenseManager owner, String token, String payload, String signature) {
        this.owner = owner;
        this.token = token;
        this.payload = payload;
        this.signature = signature;
    }

    public Void execute() throws IOException {
        owner.sendPurchase(token, payload, signature);
        return null;
    }
}
