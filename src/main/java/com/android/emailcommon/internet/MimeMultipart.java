package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Multipart;

/** A multipart body of the given subtype (mixed, alternative, related, signed...). */
public class MimeMultipart extends Multipart {
    private final String mSubType;

    public MimeMultipart(String subType) {
        mSubType = subType;
    }

    @Override
    public String getContentType() {
        return "multipart/" + mSubType;
    }
}
