/*
 * Remembers one chosen account name per account type in private shared preferences, and looks that
 * account up among those the AccountManager currently holds. The preference key is the account
 * type and the value is the name; clearing removes the key. getPreferredAccount needs a saved name
 * that still matches, while getAccount uses it only when several accounts exist.
 */
package mobi.dorvaza.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class AccountHelper {
    static void saveAccountName(Context context, String accountType, String accountName) {
        writeAccountName(context, accountType, accountName);
    }

    public static void clearAccountName(Context context, String accountType) {
        writeAccountName(context, accountType, null);
    }

    public static Account getPreferredAccount(Context context, String accountType) {
        return findAccount(context, accountType, accountsOfType(context, accountType));
    }

    private static Account findAccount(Context context, String accountType, final Account[] accounts) {
        final String accountName = savedName(context, accountType);
        // No saved name means no preferred account, even when accounts of that type exist.
        if (accountName != null) {
            for (Account account : accounts) {
                if (account.type.equals(accountType) && account.name.equals(accountName)) {
                    return account;
                }
            }
        }
        return null;
    }

    public static Account getAccount(Context context, String accountType) {
        final Account[] accounts = accountsOfType(context, accountType);
        // With exactly one account it is returned even if a different name, or none, was saved.
        // With two or more the saved name decides, giving null when nothing matches.
        if (accounts.length == 0) return null;
        if (accounts.length == 1) return accounts[0];
        return findAccount(context, accountType, accounts);
    }

    private static Account[] accountsOfType(Context context, String accountType) {
        return ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE)).
                getAccountsByType(accountType);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AccountHelper.class.getName() + ".PREFS", Context.MODE_PRIVATE);
    }

    private static String savedName(Context context, String accountType) {
        return prefs(context).getString(accountType, null);
    }

    private static void writeAccountName(Context context, String accountType, String accountName) {
        // commit writes synchronously, so a following read sees the change.
        if (accountName == null)
            prefs(context).edit().remove(accountType).commit();
        else
            prefs(context).edit().putString(accountType, accountName).commit();
    }
}
