package com.android.emailcommon.mail;

/** A message of a folder, known there by its uid. */
public abstract class Message implements Part {
    protected String mUid;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }
}
