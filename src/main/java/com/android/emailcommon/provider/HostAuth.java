/*
 * Holds the connection settings for one mail server and maps them to and from a HostAuth row.
 * setConnection and setLogin fill the fields, and setLogin keeps FLAG_AUTHENTICATE in step with
 * whether a login is set. toContentValues and restore use the same column names, so the two must
 * change together. The row id is read on restore but is never written.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The server settings of one direction (receive or send) of an account. */
public class HostAuth extends EmailContent {
    public static final String TABLE_NAME = "HostAuth";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");
    /**
     * These bits are combined in mFlags; for example, SSL with authentication is 1 | 4 = 5.
     */
    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_AUTHENTICATE = 4;
    public static final int FLAG_TRUST_ALL = 8;

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Replaces mFlags outright, so calling it after setLogin drops FLAG_AUTHENTICATE; set the
     * connection first.
     */
    public void setConnection(String protocol, String address, int port, int flags) {
        mProtocol = protocol;
        mAddress = address;
        mPort = port;
        mFlags = flags;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        // With flags 1, a login gives 1 | 4 = 5 and a null login gives 1; the password is stored
        // either way.
        if (login == null) {
            mFlags &= ~FLAG_AUTHENTICATE;
        } else {
            mFlags |= FLAG_AUTHENTICATE;
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("protocol", mProtocol);
        v.put("address", mAddress);
        v.put("port", mPort);
        v.put("flags", mFlags);
        v.put("login", mLogin);
        v.put("password", mPassword);
        v.put("domain", mDomain);
        v.put("certAlias", mClientCertAlias);
        return v;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = lng(c, "_id");
        mProtocol = str(c, "protocol");
        mAddress = str(c, "address");
        mPort = num(c, "port");
        mFlags = num(c, "flags");
        mLogin = str(c, "login");
        mPassword = str(c, "password");
        mDomain = str(c, "domain");
        mClientCertAlias = str(c, "certAlias");
    }

    public static HostAuth restoreHostAuthWithId(android.content.Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, null, id);
    }
}
