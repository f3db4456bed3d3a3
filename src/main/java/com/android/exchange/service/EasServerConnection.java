/*
 * Builds and sends the HTTP requests for one Exchange account. open makes a connection to the
 * ActiveSync path on the receiving host and sets the Basic credentials, protocol version and user
 * agent. sendOptions and sendPost add their own method, query and body and wrap the connection in
 * an EasResponse. The device id sent with each POST is created once and kept in shared
 * preferences.
 */
package com.android.exchange.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The HTTP side of talking to an account's Exchange server: builds the command URL from the
 * receiving HostAuth, adds the credentials, device and protocol headers, and sends requests.
 */
public class EasServerConnection {
    public static final String PATH = "/Microsoft-Server-ActiveSync";
    private static final String DEVICE_TYPE = "Android";

    private final Context mContext;
    private final Account mAccount;
    private final HostAuth mHostAuth;

    public EasServerConnection(Context context, Account account, HostAuth hostAuth) {
        mContext = context;
        mAccount = account;
        mHostAuth = hostAuth;
    }

    public String getProtocolVersion() {
        // Falls back to Eas.DEFAULT_PROTOCOL_VERSION when the account has no stored version.
        return mAccount.mProtocolVersion != null ? mAccount.mProtocolVersion
                : Eas.DEFAULT_PROTOCOL_VERSION;
    }

    /** The id this device sends to every server, made once and kept. */
    public static String getDeviceId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("eas", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            // The id is "android" plus the first 20 hex digits of a random UUID with its dashes
            // removed, 27 characters in all. It is saved with apply, so the write completes in the
            // background.
            id = "android" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private HttpURLConnection open(String query, String method, long timeout) throws IOException {
        final boolean ssl = (mHostAuth.mFlags & HostAuth.FLAG_SSL) != 0;
        final String scheme = ssl ? "https" : "http";
        // A port of 0 or less falls back to 443 with SSL and to 80 without.
        final int port = mHostAuth.mPort > 0 ? mHostAuth.mPort : (ssl ? 443 : 80);
        final HttpURLConnection c = (HttpURLConnection) new URL(scheme, mHostAuth.mAddress, port,
                PATH + query).openConnection();
        c.setRequestMethod(method);
        // The long timeout is cast to int milliseconds, which the 30000 default fits.
        c.setConnectTimeout((int) timeout);
        c.setReadTimeout((int) timeout);
        c.setUseCaches(false);
        final String login = mHostAuth.mDomain != null && !mHostAuth.mDomain.isEmpty()
                ? mHostAuth.mDomain + "\\" + mHostAuth.mLogin : mHostAuth.mLogin;
        // NO_WRAP keeps the encoded "login:password" on one line, as a header value needs.
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                (login + ":" + mHostAuth.mPassword).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP));
        c.setRequestProperty("MS-ASProtocolVersion", getProtocolVersion());
        c.setRequestProperty("User-Agent", DEVICE_TYPE + "/EAS");
        return c;
    }

    /** Sends OPTIONS, which tells the protocol versions and commands the server speaks. */
    public EasResponse sendOptions(long timeout) throws IOException {
        return connect(open("", "OPTIONS", timeout));
    }

    /** POSTs a command with its body (which may be null) and the given content type. */
    public EasResponse sendPost(String cmd, String extraQuery, HttpEntity entity,
            String contentType, String policyKey, long timeout) throws IOException {
        // Example: FolderSync with no extra query gives "?Cmd=FolderSync&User=" plus the encoded
        // login, "&DeviceId=" plus the id, and "&DeviceType=Android". Only the login is
        // URL-encoded.
        final String query = "?Cmd=" + cmd
                + "&User=" + URLEncoder.encode(String.valueOf(mHostAuth.mLogin), "UTF-8")
                + "&DeviceId=" + getDeviceId(mContext) + "&DeviceType=" + DEVICE_TYPE
                + (extraQuery != null ? extraQuery : "");
        final HttpURLConnection c = open(query, "POST", timeout);
        // The policy key header is sent only when a key is given.
        if (policyKey != null) {
            c.setRequestProperty("X-MS-PolicyKey", policyKey);
        }
        // Output must be enabled before getOutputStream. try-with-resources closes the stream, and
        // a null entity sends an empty body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            if (entity != null) {
                entity.writeTo(out);
            }
        }
        return connect(c);
    }

    private static EasResponse connect(HttpURLConnection c) throws IOException {
        return new EasResponse(c);
    }
}
