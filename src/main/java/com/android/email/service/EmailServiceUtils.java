package com.android.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.util.concurrent.TimeUnit;

/**
 * The mail services by protocol, and the device (AccountManager) side of the app's accounts.
 */
public class EmailServiceUtils {
    private static final String CALENDAR_AUTHORITY = "com.android.calendar";
    private static final String CONTACTS_AUTHORITY = "com.android.contacts";

    /** What the app knows of the service behind a protocol. */
    public static class EmailServiceInfo {
        public String protocol;
        public String accountType;
    }

    /** The service of a protocol (imap, pop3 or eas), or null for one the app has none for. */
    public static EmailServiceInfo getServiceInfo(Context context, String protocol) {
        int type;
        if ("eas".equals(protocol)) {
            type = R.string.account_manager_type_exchange;
        } else if ("imap".equals(protocol) || "pop3".equals(protocol)) {
            type = R.string.account_manager_type_imap;
        } else {
            return null;
        }
        EmailServiceInfo info = new EmailServiceInfo();
        info.protocol = protocol;
        info.accountType = context.getString(type);
        return info;
    }

    /**
     * Adds the device account of a saved account, with the receive password, and turns sync of
     * mail, calendar and contacts on or off as asked. The callback gets a finished future: its
     * result names the account, or it throws AuthenticatorException when the device refused it.
     */
    public static AccountManagerFuture<Bundle> setupAccountManagerAccount(Context context,
            Account account, boolean email, boolean calendar, boolean contacts,
            AccountManagerCallback<Bundle> callback) {
        EmailServiceInfo info = getServiceInfo(context, account.getProtocol(context));
        android.accounts.Account amAccount =
                new android.accounts.Account(account.mEmailAddress, info.accountType);
        boolean added = AccountManager.get(context).addAccountExplicitly(amAccount,
                account.getOrCreateHostAuthRecv(context).mPassword, null);
        final Bundle result = new Bundle();
        if (added) {
            ContentResolver.setSyncAutomatically(amAccount, EmailContent.AUTHORITY, email);
            ContentResolver.setSyncAutomatically(amAccount, CALENDAR_AUTHORITY, calendar);
            ContentResolver.setSyncAutomatically(amAccount, CONTACTS_AUTHORITY, contacts);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, amAccount.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, amAccount.type);
        }
        AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public Bundle getResult() throws AuthenticatorException {
                if (result.isEmpty()) {
                    throw new AuthenticatorException("The device refused the account");
                }
                return result;
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                return getResult();
            }
        };
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }
}
