/*
 * Holds the name, address, priority and read flag of one sender on a conversation row, all set
 * once by the constructor.
 */
package com.android.mail.providers;

/** One sender shown on a conversation row. */
public class ParticipantInfo {
    public String name;
    public String email;
    public int priority;
    public boolean readConversation;

    public ParticipantInfo(String name, String email, int priority, boolean readConversation) {
        this.name = name;
        this.email = email;
        this.priority = priority;
        this.readConversation = readConversation;
    }
}
