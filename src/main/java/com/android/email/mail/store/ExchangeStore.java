/*
 * Validates an Exchange account with two requests, both using the 30-second timeout. checkSettings
 * sends OPTIONS, maps the HTTP status to a result code and picks a protocol version from the
 * server's offer. Only when that succeeds does provision post a Provision request and read the
 * returned document tag by tag through readPolicyValue into a Policy. The outcome goes back in the
 * bundle keys that AccountSetupFinal reads, with SECURITY_POLICIES_REQUIRED when a policy came
 * back.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.service.EasServerConnection;

import org.apache.http.entity.ByteArrayEntity;

import java.io.IOException;

/**
 * The store of an Exchange account. checkSettings asks the server (OPTIONS) which protocol
 * versions it speaks, which also checks the credentials, and then which security policy it sets
 * (Provision).
 */
public class ExchangeStore extends Store {
    /**
     * Newest first, so the first entry here that the server offers is the one chosen.
     */
    private static final String[] VERSIONS = { "14.1", "14.0", "12.1", "12.0" };
    /**
     * In milliseconds; used for both the OPTIONS and the Provision request.
     */
    private static final long TIMEOUT = 30000L;

    public ExchangeStore(Context context, Account account) {
        super(context, account);
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        final Bundle bundle = new Bundle();
        final HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
        int result = MessagingException.NO_ERROR;
        try {
            EasResponse r = new EasServerConnection(mContext, mAccount, hostAuth)
                    .sendOptions(TIMEOUT);
            final String offered;
            try {
                // A 401 means the credentials were refused. Any status other than 200 becomes
                // UNSPECIFIED_EXCEPTION with the status as the message, for example "HTTP 503".
                if (r.getStatus() == 401) {
                    result = MessagingException.AUTHENTICATION_FAILED;
                } else if (r.getStatus() != 200) {
                    result = MessagingException.UNSPECIFIED_EXCEPTION;
                    bundle.putString("validate_error_message", "HTTP " + r.getStatus());
                }
                // The header is read before the response is closed, and the finally block closes
                // it even if reading throws.
                offered = String.valueOf(r.getHeader("MS-ASProtocolVersions"));
            } finally {
                r.close();
            }
            if (result == MessagingException.NO_ERROR) {
                String version = null;
                for (String v : VERSIONS) {
                    // Wrapping both sides in commas matches whole entries only. An offer "12.0,
                    // 12.1, 14.0" becomes ",12.0,12.1,14.0,", which contains ",14.0," but not
                    // ",14.1,", so 14.0 is chosen; an offer of only "2.5" matches nothing and
                    // gives PROTOCOL_VERSION_UNSUPPORTED.
                    if (("," + offered.replace(" ", "") + ",").contains("," + v + ",")) {
                        version = v;
                        break;
                    }
                }
                if (version == null) {
                    result = MessagingException.PROTOCOL_VERSION_UNSUPPORTED;
                } else {
                    bundle.putString("validate_protocol_version", version);
                    // Set on the account before the Provision connection is created from it.
                    mAccount.mProtocolVersion = version;
                    final Policy policy = provision(
                            new EasServerConnection(mContext, mAccount, hostAuth));
                    // Without a policy the result stays NO_ERROR.
                    if (policy != null) {
                        bundle.putParcelable("validate_policy_set", policy);
                        result = MessagingException.SECURITY_POLICIES_REQUIRED;
                    }
                }
            }
        } catch (IOException e) {
            // A network failure in either request ends with IOERROR and the exception's message;
            // keys already put before the failure stay in the bundle.
            result = MessagingException.IOERROR;
            bundle.putString("validate_error_message", e.getMessage());
        }
        // The code is put last, so it reflects the final outcome of every path that reaches here.
        bundle.putInt("validate_result_code", result);
        return bundle;
    }

    /** The policy the server sets, or null when it sets none. */
    private static Policy provision(EasServerConnection connection) throws IOException {
        final Serializer s = new Serializer();
        // The request body nests Provision, Policies and Policy around a PolicyType asking for the
        // WBXML provisioning policy.
        s.start(Tags.PROVISION_PROVISION).start(Tags.PROVISION_POLICIES)
                .start(Tags.PROVISION_POLICY)
                .data(Tags.PROVISION_POLICY_TYPE, "MS-EAS-Provisioning-WBXML")
                .end().end().end().done();
        final EasResponse r = connection.sendPost("Provision", null,
                new ByteArrayEntity(s.toByteArray()), "application/vnd.ms-sync.wbxml", null,
                TIMEOUT);
        try {
            // A non-200 answer is read as no policy, so setup goes on without one.
            if (r.getStatus() != 200) {
                return null;
            }
            // parse() is overridden only to give an instance; the document is walked with nextTag
            // below instead.
            final Parser p = new Parser(r.getInputStream()) {
                @Override
                public boolean parse() {
                    return true;
                }
            };
            final Policy policy = new Policy();
            boolean set = false;
            // Every tag up to END_DOCUMENT is offered to readPolicyValue, and set becomes true
            // once any one of them is recognized.
            while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
                set |= readPolicyValue(p, policy);
            }
            // A document with no recognized element counts as no policy.
            return set ? policy : null;
        } finally {
            r.close();
        }
    }

    /**
     * Sets the Policy field of the provisioning document's element that was read last; answers
     * false for any other element. An "Allow" element of 0 forbids the feature; an empty number
     * means no limit.
     */
    private static boolean readPolicyValue(Parser p, Policy policy) throws IOException {
        final int tag = p.tag;
        // Tags outside the span of the provisioning constants are skipped without reading a value.
        if (tag < Tags.PROVISION_DEVICE_PASSWORD_ENABLED
                || tag > Tags.PROVISION_ALLOW_INTERNET_SHARING) {
            return false;
        }
        final String value = p.getValue().trim();
        // Any text that is not all digits, including empty text, counts as 0: "4" gives 4, while
        // "" or "true" gives 0.
        final int n = value.matches("\\d+") ? Integer.parseInt(value) : 0;
        // For the Allow elements 0 means forbidden: "0" sets the matching mDontAllow field true,
        // and "1" sets it false.
        final boolean off = n == 0;
        switch (tag) {
            // Any positive number turns the password requirement on, as mode 1.
            case Tags.PROVISION_DEVICE_PASSWORD_ENABLED: policy.mPasswordMode = n > 0 ? 1 : 0; break;
            case Tags.PROVISION_MIN_DEVICE_PASSWORD_LENGTH: policy.mPasswordMinLength = n; break;
            case Tags.PROVISION_MAX_INACTIVITY_TIME_DEVICE_LOCK: policy.mMaxScreenLockTime = n; break;
            case Tags.PROVISION_MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS: policy.mPasswordMaxFails = n; break;
            case Tags.PROVISION_DEVICE_PASSWORD_EXPIRATION: policy.mPasswordExpirationDays = n; break;
            case Tags.PROVISION_DEVICE_PASSWORD_HISTORY: policy.mPasswordHistory = n; break;
            case Tags.PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS: policy.mPasswordComplexChars = n; break;
            case Tags.PROVISION_PASSWORD_RECOVERY_ENABLED: policy.mPasswordRecoveryEnabled = !off; break;
            case Tags.PROVISION_REQUIRE_DEVICE_ENCRYPTION: policy.mRequireEncryption = !off; break;
            case Tags.PROVISION_REQUIRE_MANUAL_SYNC_WHEN_ROAMING:
                policy.mRequireManualSyncWhenRoaming = !off;
                break;
            // Bluetooth keeps the raw number instead of a yes/no value.
            case Tags.PROVISION_ALLOW_BLUETOOTH: policy.mAllowBluetooth = n; break;
            case Tags.PROVISION_ALLOW_CAMERA: policy.mDontAllowCamera = off; break;
            case Tags.PROVISION_ALLOW_STORAGE_CARD: policy.mDontAllowStorageCard = off; break;
            case Tags.PROVISION_ALLOW_WIFI: policy.mDontAllowWiFi = off; break;
            case Tags.PROVISION_ALLOW_TEXT_MESSAGING: policy.mDontAllowTextMessaging = off; break;
            case Tags.PROVISION_ALLOW_POP_IMAP_EMAIL: policy.mDontAllowPop3Imap = off; break;
            case Tags.PROVISION_ALLOW_BROWSER: policy.mDontAllowBrowser = off; break;
            case Tags.PROVISION_ALLOW_CONSUMER_EMAIL: policy.mDontAllowConsumerEmail = off; break;
            case Tags.PROVISION_ALLOW_INTERNET_SHARING: policy.mDontAllowInternetSharing = off; break;
            default: return false;
        }
        return true;
    }
}
