/*
 * Looks up a "com.google" account off the main thread and gets a login token for it. With that
 * token it requests licenses twice, with the arguments 3 and 49, and then processes purchases.
 * Nothing happens when there is no account or the token stays null. Token errors are printed only.
 */
package mobi.dorvaza;

import android.accounts.Account;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

import mobi.dorvaza.monetization.BillingHelper;
import mobi.dorvaza.monetization.LicenseFeatures;
import mobi.dorvaza.monetization.LicenseManager;
import mobi.dorvaza.monetization.LoginAgent;
import mobi.dorvaza.util.AccountHelper;

class LoginThread extends Thread {
	final ConversationActivity activity;

	LoginThread(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override public void run() {
		Account account = AccountHelper.getAccount(activity, "com.google");
		if (account != null) {
			String key = null;
			try {
				key = LoginAgent.getToken(activity, account);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GoogleAuthException e) {
				e.printStackTrace();
			}

			if (key != null) {
				LicenseManager manager = LicenseManager.getInstance(activity);
				manager.getLicensesAsyncForAccountName(key, LicenseFeatures.FEATURES, 3);
				manager.getLicensesAsyncForAccountName(key, LicenseFeatures.FEATURES, 49);

				BillingHelper.processPurchases(activity);
			}
		}
	}
}
