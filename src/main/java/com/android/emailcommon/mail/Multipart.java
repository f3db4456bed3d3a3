package com.android.emailcommon.mail;

import java.io.InputStream;
import java.util.ArrayList;

/** A body made of parts; its content type says how they relate. */
public abstract class Multipart implements Body {
    protected final ArrayList<BodyPart> mParts = new ArrayList<BodyPart>();

    public void addBodyPart(BodyPart part) {
        mParts.add(part);
    }

    public BodyPart getBodyPart(int index) {
        return mParts.get(index);
    }

    public int getCount() {
        return mParts.size();
    }

    public abstract String getContentType();

    @Override
    public InputStream getInputStream() {
        return null;
    }
}
