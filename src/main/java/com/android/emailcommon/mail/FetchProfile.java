package com.android.emailcommon.mail;

import java.util.ArrayList;

/** What a Folder.fetch call loads: message items and single parts. */
public class FetchProfile extends ArrayList<Fetchable> {
    public enum Item implements Fetchable {
        /** The MIME structure of the message, without the content of its parts. */
        STRUCTURE
    }
}
