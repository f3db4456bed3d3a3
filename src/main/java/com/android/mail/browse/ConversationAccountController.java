package com.android.mail.browse;

import com.android.mail.providers.Account;

/** Gives the views of a conversation the account that it belongs to. */
public interface ConversationAccountController {
    Account getAccount();
}
