package com.android.email.provider;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;

import java.util.HashSet;
import java.util.Set;

/** Keeps the device's accounts (AccountManager) in step with the accounts of the provider. */
public class AccountReconciler {
    private static final String[] PROTOCOLS = { "eas", "imap" };

    /** Removes the device accounts of this app whose address no provider account has. */
    public static void reconcileAccounts(Context context) {
        Set<String> addresses = new HashSet<String>();
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                new String[] { "emailAddress" }, null, null, null);
        try {
            while (c.moveToNext()) {
                addresses.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        AccountManager am = AccountManager.get(context);
        for (String protocol : PROTOCOLS) {
            String type = EmailServiceUtils.getServiceInfo(context, protocol).accountType;
            for (android.accounts.Account amAccount : am.getAccountsByType(type)) {
                if (!addresses.contains(amAccount.name)) {
                    am.removeAccountExplicitly(amAccount);
                }
            }
        }
    }
}
