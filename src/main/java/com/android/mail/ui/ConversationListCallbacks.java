package com.android.mail.ui;

import com.android.mail.browse.ConversationCursor;

/** Implemented by the screen that holds a conversation list. */
public interface ConversationListCallbacks {
    ConversationCursor getConversationListCursor();
}
