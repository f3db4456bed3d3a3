package com.android.exchange;

/** Exchange constants shared by the operations. */
public class Eas {
    public static final String DEFAULT_PROTOCOL_VERSION = "14.1";

    /** The Sync class of the items that a mailbox of this type holds: every mailbox type the
     *  app keeps holds mail. */
    public static String getFolderClass(int mailboxType) {
        return "Email";
    }
}
