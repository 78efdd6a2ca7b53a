package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stands in for Google Play services' AccountPicker: the intent of Android's own account chooser,
 * which returns the chosen account's name under AccountManager.KEY_ACCOUNT_NAME.
 */
public final class AccountPicker {
	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		// alwaysPromptForAccount is not passed on, unlike AccountPicker, which honours it.
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
				descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
	}
}
