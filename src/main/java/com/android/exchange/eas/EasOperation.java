/*
 * Base for an ActiveSync command. performOperation first calls init to load the account and
 * connection, then asks the subclass for the body and POSTs it with the command name, query,
 * content type and timeout the subclass supplies. Only HTTP 200 reaches handleResponse; 401, 403
 * and 449 map to fixed results, and any other status goes to handleHttpError. Subclasses read the
 * shared mContext, mAccount and mConnection while building the request and reading the reply, so
 * init must succeed before either runs.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.service.EasServerConnection;
import com.android.mail.utils.LogUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * One Exchange ActiveSync command: a subclass names the command, builds its request body and
 * reads the reply; performOperation POSTs it to the account's server (from its receiving
 * HostAuth) and turns HTTP and command failures into the negative results below. A non-negative
 * result is whatever handleResponse returned, or the Status of a CommandStatusException.
 */
public abstract class EasOperation {
    private static final String TAG = "EasOperation";

    /**
     * Results that performOperation gives for failures it detects itself. A subclass that adds its
     * own negative codes must choose values apart from these.
     */
    public static final int RESULT_ABORT = -10;
    public static final int RESULT_NETWORK_PROBLEM = -4;
    public static final int RESULT_FORBIDDEN = -5;
    public static final int RESULT_PROVISIONING_ERROR = -6;
    public static final int RESULT_AUTHENTICATION_ERROR = -7;
    public static final int RESULT_OTHER_FAILURE = -99;

    protected static final String WBXML_CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
    /**
     * 30 seconds, used for both the connect and the read timeout unless getTimeout is overridden.
     */
    private static final long DEFAULT_TIMEOUT = 30000L;

    protected final Context mContext;
    protected Account mAccount;
    /**
     * Lets init load the account when only an id was given, and is logged when that load fails.
     */
    private final long mAccountId;
    /**
     * A HostAuth given at construction; when set, init uses it instead of the account's receiving
     * HostAuth.
     */
    private HostAuth mHostAuth;
    /**
     * Made by init unless one is passed in, and a passed-in connection is kept until init(true).
     */
    protected EasServerConnection mConnection;

    /** A request body that the operation cannot build from what it was given. */
    public static class MessageInvalidException extends Exception {
        private static final long serialVersionUID = 1L;

        public MessageInvalidException(String message) {
            super(message);
        }
    }

    protected EasOperation(Context context, long accountId) {
        mContext = context;
        mAccountId = accountId;
    }

    protected EasOperation(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mAccountId = account.mId;
    }

    protected EasOperation(Context context, Account account, HostAuth hostAuth) {
        this(context, account);
        mHostAuth = hostAuth;
    }

    protected EasOperation(Context context, Account account, EasServerConnection connection) {
        this(context, account);
        mConnection = connection;
    }

    public long getAccountId() {
        return mAccount != null ? mAccount.mId : mAccountId;
    }

    /** Loads the account and its server settings (again when reload); false when it is gone. */
    public boolean init(boolean reload) {
        // With reload set, both the account and the connection are rebuilt, so changed server
        // settings take effect. Without it, whatever is already set is kept.
        if (mAccount == null || reload) {
            mAccount = Account.restoreAccountWithId(mContext, mAccountId);
        }
        if (mAccount == null) {
            return false;
        }
        if (mConnection == null || reload) {
            final HostAuth hostAuth = mHostAuth != null ? mHostAuth
                    : mAccount.getOrCreateHostAuthRecv(mContext);
            // A missing host or address fails here instead of at connect time, and
            // performOperation then returns RESULT_ABORT.
            if (hostAuth == null || hostAuth.mAddress == null) {
                return false;
            }
            mConnection = new EasServerConnection(mContext, mAccount, hostAuth);
        }
        return true;
    }

    protected abstract String getCommand();

    protected abstract HttpEntity getRequestEntity() throws IOException, MessageInvalidException;

    protected abstract int handleResponse(EasResponse response)
            throws IOException, CommandStatusException;

    /** Added to the command URL, e.g. "&SaveInSent=T"; none by default. */
    protected String getRequestQuery() {
        return null;
    }

    protected String getRequestContentType() {
        return WBXML_CONTENT_TYPE;
    }

    protected long getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /** Called when the server wants the device provisioned; true to send the command again. */
    protected boolean handleProvisionError() {
        return false;
    }

    /** The result for an HTTP status that the operation has no meaning for. */
    protected int handleHttpError(int httpStatus) {
        return RESULT_OTHER_FAILURE;
    }

    protected double getProtocolVersion() {
        try {
            // Uses the connection's version when there is a connection, else the account's. A
            // string that does not parse as a number gives 14.1.
            return Double.parseDouble(mConnection != null ? mConnection.getProtocolVersion()
                    : String.valueOf(mAccount.mProtocolVersion));
        } catch (NumberFormatException e) {
            return 14.1;
        }
    }

    protected final HttpEntity makeEntity(Serializer s) {
        return new ByteArrayEntity(s.toByteArray());
    }

    public int performOperation() {
        if (!init(false)) {
            LogUtils.w(TAG, "%s: no account %d", getCommand(), mAccountId);
            return RESULT_ABORT;
        }
        // Allows one provisioning retry. After handleProvisionError has returned true once, a
        // second 449 ends with RESULT_PROVISIONING_ERROR.
        boolean provisioned = false;
        while (true) {
            final HttpEntity entity;
            try {
                // The body is built again on each pass, so the retry after provisioning sends a
                // fresh entity.
                entity = getRequestEntity();
            } catch (MessageInvalidException e) {
                LogUtils.w(TAG, "%s: %s", getCommand(), e.getMessage());
                return RESULT_OTHER_FAILURE;
            } catch (IOException e) {
                return RESULT_OTHER_FAILURE;
            }
            EasResponse response = null;
            try {
                // No policy key is passed from here, so sendPost adds no policy key header.
                response = mConnection.sendPost(getCommand(), getRequestQuery(), entity,
                        getRequestContentType(), null, getTimeout());
                final int code = response.getStatus();
                if (code == HttpURLConnection.HTTP_OK) {
                    // handleResponse runs inside this try, so its IOException becomes
                    // RESULT_NETWORK_PROBLEM and its CommandStatusException is mapped below. In
                    // both cases finally still closes the response.
                    return handleResponse(response);
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return RESULT_AUTHENTICATION_ERROR;
                } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    return RESULT_FORBIDDEN;
                } else if (code == 449) {
                    if (!provisioned && handleProvisionError()) {
                        provisioned = true;
                        // continue passes through finally first, so the 449 response is closed
                        // before the command is sent again.
                        continue;
                    }
                    return RESULT_PROVISIONING_ERROR;
                }
                return handleHttpError(code);
            } catch (CommandStatusException e) {
                LogUtils.d(TAG, "%s: command status %d", getCommand(), e.mStatus);
                // Provisioning and denied-access Status values give the same results as HTTP 449
                // and 403. Any other Status is returned unchanged as the operation's result.
                if (CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus)) {
                    return RESULT_PROVISIONING_ERROR;
                } else if (CommandStatusException.CommandStatus.isDeniedAccess(e.mStatus)) {
                    return RESULT_FORBIDDEN;
                }
                return e.mStatus;
            } catch (IOException e) {
                LogUtils.w(TAG, "%s: %s", getCommand(), e);
                return RESULT_NETWORK_PROBLEM;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
    }
}
