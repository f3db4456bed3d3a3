package com.android.email.activity.setup;

import android.content.Context;

import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.service.AutoSyncUpdaterService;

/**
 * Writes account settings to the provider.
 */
public class AccountSettingsUtils {

    /**
     * Saves the account with its server settings and policy. A new account also gets its local
     * Inbox and Outbox. The auto-sync check then runs for it, as its settings may have changed.
     */
    public static void commitSettings(Context context, Account account) {
        boolean isNew = !account.isSaved();
        account.save(context);
        if (isNew) {
            String protocol = account.getProtocol(context);
            addMailbox(context, account, Mailbox.TYPE_INBOX, "Inbox",
                    "imap".equals(protocol) ? "INBOX" : null);
            addMailbox(context, account, Mailbox.TYPE_OUTBOX, "Outbox", null);
        }
        if (account.mPolicy != null) {
            SecurityPolicy.getInstance(context).policiesUpdated();
        }
        AutoSyncUpdaterService.updateAutoSyncDueToAccountSettingsChange(context, account.mId);
    }

    private static void addMailbox(Context context, Account account, int type, String name,
            String serverId) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = account.mId;
        mailbox.mType = type;
        mailbox.mDisplayName = name;
        mailbox.mServerId = serverId;
        mailbox.save(context);
    }
}
