package com.android.mail.providers;

import java.util.ArrayList;

/** What a conversation row shows: its message count, snippets and participants. */
public class ConversationInfo {
    public final ArrayList<ParticipantInfo> participantInfos = new ArrayList<ParticipantInfo>();
    public int messageCount;
    public String firstSnippet;
    public String lastSnippet;
    public String firstUnreadSnippet;

    public ConversationInfo(int messageCount) {
        this.messageCount = messageCount;
    }

    public void addParticipant(ParticipantInfo info) {
        participantInfos.add(info);
    }
}
