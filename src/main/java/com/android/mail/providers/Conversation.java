package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;

import com.motorola.email.provider.MotoSortUtils;

/** A row of a conversation list (UIProvider.CONVERSATION_COLUMNS). */
public class Conversation {
    /** uiconvmessage/<key> for a conversation, uimessage/<id> for a message of a search. */
    public Uri uri;
    public String subject;
    public String snippet;
    public String senderName;
    public boolean read;
    public int numMessages;
    /** The highest importance among its messages, on their scale: 2 high, 1 normal, 0 low. */
    public int priority;
    /** The low 24 bits of the packed motorolaFlags column: the latest message's smimeFlags. */
    public int convSmimeFlags;
    /** The bits above them: the latest message's own motorolaFlags (send errors). */
    public int convMotorolaFlags;
    public ConversationInfo conversationInfo;

    public Conversation(Cursor c) {
        subject = c.getString(c.getColumnIndexOrThrow("subject"));
        snippet = c.getString(c.getColumnIndexOrThrow("snippet"));
        senderName = c.getString(c.getColumnIndexOrThrow("senderName"));
        read = c.getInt(c.getColumnIndexOrThrow("read")) != 0;
        numMessages = c.getInt(c.getColumnIndexOrThrow("numMessages"));
        priority = c.getInt(c.getColumnIndexOrThrow("priority"));
        int packed = c.getInt(c.getColumnIndexOrThrow("motorolaFlags"));
        convSmimeFlags = packed & ((1 << MotoSortUtils.SHIFT_MOTO_FLAGS) - 1);
        convMotorolaFlags = packed >>> MotoSortUtils.SHIFT_MOTO_FLAGS;
    }
}
