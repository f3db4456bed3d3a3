package com.android.mail.providers;

/** A folder as the mail UI sees it; the conversation cursor only carries it. */
public class Folder {
}
