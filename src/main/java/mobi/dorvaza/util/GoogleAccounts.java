/*
 * Fixes the account type to "com.google" for each AccountHelper call, so saving, clearing and
 * lookups all use that type's preference key and accounts.
 */
package mobi.dorvaza.util;

import android.accounts.Account;
import android.content.Context;

public final class GoogleAccounts {
    private static final String GOOGLE = "com.google";

    public static void clear(Context context) {
        AccountHelper.clearAccountName(context, GOOGLE);
    }

    public static void setName(Context context, String accountName) {
        AccountHelper.saveAccountName(context, GOOGLE, accountName);
    }

    public static Account getPreferred(Context context) {
        return AccountHelper.getPreferredAccount(context, GOOGLE);
    }

    public static Account getAccount(Context context) {
        return AccountHelper.getAccount(context, GOOGLE);
    }
}
