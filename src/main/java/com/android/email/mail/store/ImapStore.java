/*
 * Gives the folders of an IMAP account and checks its server settings by logging in once. Each
 * folder gets the account's receiving server settings and opens its own connection only when the
 * caller opens it; checkSettings opens and closes a connection of its own and reports the outcome
 * in a Bundle.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

/** The store of an IMAP account; each folder opens its own connection. */
public class ImapStore extends Store {

    public ImapStore(Context context, Account account) {
        super(context, account);
    }

    @Override
    public Folder getFolder(String name) {
        // The folder is not opened here; the caller must call open before any fetch.
        return new ImapFolder(mAccount.getOrCreateHostAuthRecv(mContext), name);
    }

    /** Logs in with the account's server settings. */
    @Override
    public Bundle checkSettings() {
        Bundle bundle = new Bundle();
        ImapConnection connection = new ImapConnection(mAccount.getOrCreateHostAuthRecv(mContext));
        try {
            connection.open();
            // Success and failure write the same key, so a caller reads one result code either
            // way.
            bundle.putInt("validate_result_code", MessagingException.NO_ERROR);
        } catch (MessagingException e) {
            bundle.putInt("validate_result_code", e.getExceptionType());
            bundle.putString("validate_error_message", e.getMessage());
        } finally {
            // The connection is closed whether the login worked or threw.
            connection.close();
        }
        return bundle;
    }
}
