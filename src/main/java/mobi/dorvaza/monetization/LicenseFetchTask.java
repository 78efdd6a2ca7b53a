/*
 * Wraps one LicenseManager.fetchLicenses call as a Callable so it can run on the manager's
 * executor. Its IOException reaches the caller as the cause of the Future's ExecutionException.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.ComponentName;

import java.io.IOException;
import java.util.concurrent.Callable;

final class LicenseFetchTask implements Callable<License[]> {

    final LicenseManager owner;
    private final Account account;
    private final ComponentName[] componentNames;
    private final int flags;

    @Override
    public License[] call() throws IOException {
        return fetchLicenses();
    }

    public LicenseFetchTask(LicenseManager owner, Account account,
                            ComponentName[] componentNames, int flags) {
        this.owner = owner;
        this.account = account;
        this.componentNames = componentNames;
        this.flags = flags;
    }

    public License[] fetchLicenses() throws IOException {
        return owner.fetchLicenses(account, componentNames, flags);
    }
}
