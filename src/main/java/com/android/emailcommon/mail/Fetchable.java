package com.android.emailcommon.mail;

/** Something a FetchProfile can ask a folder for: an item of every message, or one part. */
public interface Fetchable {
}
