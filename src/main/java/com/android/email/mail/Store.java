package com.android.email.mail;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.store.ImapStore;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * A remote mail store of an account, chosen by the protocol of its incoming server.
 */
public abstract class Store {
    protected final Context mContext;
    protected final Account mAccount;

    protected Store(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    public static Store getInstance(Account account, Context context) throws MessagingException {
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        switch (String.valueOf(recv.mProtocol)) {
            case "eas":
                return new com.android.email.mail.store.ExchangeStore(context, account);
            case "imap":
                return new ImapStore(context, account);
            default:
                throw new MessagingException("No store for protocol " + recv.mProtocol);
        }
    }

    /**
     * Checks the account's server settings; the bundle holds validate_result_code (a
     * MessagingException type, NO_ERROR when good), validate_protocol_version and, where the
     * server asks for them, validate_policy_set and validate_error_message.
     */
    public abstract Bundle checkSettings() throws MessagingException;

    /** A folder of the store by its server id; a store without folders has none to give. */
    public Folder getFolder(String name) throws MessagingException {
        throw new MessagingException("No folders in " + getClass().getSimpleName());
    }
}
