package com.motorola.email.service;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.utility.UnifiedEmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.motorola.email.policy.PolicyUtils;
import com.motorola.email.util.SimpleEncryptUtil;
import com.motorola.emailcommon.DataSaverUtility;

import java.io.IOException;

public class AutoEmailAccountManager extends Service implements Handler.Callback {
    private static final String LOG_TAG = "Email_AEAManager";

    public static final int MSG_ACCOUNT_CREATED_SUCCESS = 0;
    public static final int MSG_ACCOUNT_DUPLICATED_ACCOUNT = 1;
    public static final int MSG_ACCOUNT_PARAMETERS_ISSUE = 2;
    public static final int MSG_ACCOUNT_FAILED = 3;
    public static final int MSG_ACCOUNT_DELETE = 4;
    public static final int MSG_ACCOUNT_FAILED_ALREADY_ADDING = 5;
    public static final int MSG_ACCOUNT_WRONG_USER_PWD = 6;

    private static final int MSG_ACCOUNT_POLICIES_CHECKED = 100;

    private final Handler mHandler = new Handler(this);
    private String[] mEraseList;

    private String mEmail;
    private int mServerType;

    private static final int STORE_SCHEME_IMAP = 0;
    private static final int STORE_SCHEME_POP3 = 1;
    private static final int STORE_SCHEME_EAS = 2;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 0;

    private SetupDataFragment mSetupData;
    private AccountCheckTask mAccountCheckTask;

    /**
     * Handles the internal messages and broadcasts the result of the requested operation.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == MSG_ACCOUNT_POLICIES_CHECKED) {
            finishAndCommitAccount((Intent) msg.obj);
        } else {
            Intent myBroadcast;

            if (msg.what == MSG_ACCOUNT_DELETE) {
               myBroadcast = new Intent("com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED");
               myBroadcast.putExtra("email_array", mEraseList);
            } else {
               myBroadcast = new Intent("com.motorola.email.AutoEmailAccountManager.FINISHED");
               myBroadcast.putExtra("result", msg.what);
               myBroadcast.putExtra("email", mEmail);
            }
            switch (msg.what) {
                case MSG_ACCOUNT_CREATED_SUCCESS:
                    final Long accId = (Long) msg.obj;
                    Log.i(LOG_TAG, "Account successfully added! id=" + accId);
                    myBroadcast.putExtra("acc_id", accId);
                    break;

                case MSG_ACCOUNT_DUPLICATED_ACCOUNT:
                    Log.e(LOG_TAG, "Message Account Duplicate " + msg.obj);

                break;

                case MSG_ACCOUNT_PARAMETERS_ISSUE:
                    Log.e(LOG_TAG, "Error adding account: " + msg.obj);
                break;

                case MSG_ACCOUNT_FAILED:
                    Log.e(LOG_TAG, "Message Account failed " + msg.obj);
                    break;

                case MSG_ACCOUNT_DELETE:
                    Long[] accIds = (Long[]) msg.obj;
                    myBroadcast.putExtra("deleted_ids", accIds);
                    Log.i(LOG_TAG, "Message Account Delete accid=" + msg.obj);
                    break;

                case MSG_ACCOUNT_FAILED_ALREADY_ADDING:
                    Log.e(LOG_TAG, "Error adding account: " + msg.obj);
                break;

                case MSG_ACCOUNT_WRONG_USER_PWD:
                    Log.e(LOG_TAG, "Wrong user/password when adding account: " + msg.obj);

                break;

                default:
                    //should not get here
                    Log.w(LOG_TAG, "Should not get here");
                break;

            }
            sendBroadcast(myBroadcast);
            stopSelf();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startid) {
        if ("com.motorola.email.AUTO_CREATE_ACCOUNT".equals(intent.getAction())) {
            createAccount(intent);
        } else if ("com.motorola.email.DELETE_ACCOUNT".equals(intent.getAction())) {
            deleteAccount(intent);
        } else {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "No parameters supplied for the service.");
            return START_NOT_STICKY;
        }
        return START_REDELIVER_INTENT;
    }

    private void createAccount(Intent intent) {
        mEmail = intent.getStringExtra("email");
        final String userName = intent.getStringExtra("user_name");
        final String prettyName = intent.getStringExtra("pretty_name");
        final int  passEncrypt = intent.getIntExtra("pass_encrypted", SimpleEncryptUtil.STORE_CBC_ENCRYPTED);
        final String serverType = intent.getStringExtra("server_type");

        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(serverType)) {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing email, username or server type parameters.");
            return;
        }

        if ("imap".equals(serverType)) {
            mServerType = STORE_SCHEME_IMAP;
        } else if ("pop3".equals(serverType)) {
            mServerType = STORE_SCHEME_POP3;
        } else if ("eas".equals(serverType)) {
            mServerType = STORE_SCHEME_EAS;
        } else {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Wrong server type.");
            return;
        }

        mSetupData = new SetupDataFragment();
        mSetupData.setFlowMode(4);

        Account account = mSetupData.getAccount();
        account.setSenderName(userName);
        account.setEmailAddress(mEmail);
        account.setDisplayName((prettyName == null) ? mEmail : prettyName);

        // Fill out the Account fields from the incoming intent
        if (!setAuthParameters(INCOMING, intent, passEncrypt)) {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing or wrong incoming login or password parameters.");
            return;
        }

        if (mServerType != STORE_SCHEME_EAS && !setAuthParameters(OUTGOING, intent, passEncrypt)) {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing or wrong outgoing login or password parameters.");
            return;
        }

        populateSetupData(intent);

        if (mServerType == STORE_SCHEME_EAS) {
            getAccountPolicies(intent);
        } else {
            finishAndCommitAccount(intent);
        }
    }

    private boolean setAuthParameters(int direction, final Intent intent, int encrAlgo) {
        final HostAuth hostAuth;
        final String inLogin;
        final String userName;
        final String inPassword;
        final String inServerAddress;
        final int inPort;
        final int inSecurity;

        Account account = mSetupData.getAccount();

        switch (direction) {
            case INCOMING:
                hostAuth = account.getOrCreateHostAuthRecv(this);
                inLogin = intent.getStringExtra("in_login");
                userName = intent.getStringExtra("user_name");
                inPassword = intent.getStringExtra("in_password");
                inServerAddress = intent.getStringExtra("in_server_address");
                inPort = intent.getIntExtra("in_server_port", -1);
                inSecurity = intent.getIntExtra("in_security", -1);
            break;
            case OUTGOING:
                hostAuth = account.getOrCreateHostAuthSend(this);
                inLogin = intent.getStringExtra("out_login");
                userName = intent.getStringExtra("user_name");
                inPassword = intent.getStringExtra("out_password");
                inServerAddress = intent.getStringExtra("out_server_address");
                inPort = intent.getIntExtra("out_server_port", -1);
                inSecurity = intent.getIntExtra("out_security", -1);
            break;
            default:
                Log.e(LOG_TAG, "setAuthParameters wrong server type = " + direction);
                return false;
        }

        if (TextUtils.isEmpty(inLogin) || TextUtils.isEmpty(inPassword) || TextUtils.isEmpty(inServerAddress)) {
            Log.e(LOG_TAG, "Login/password/server address is EMPTY");
            return false;
        }

        // Map the requested security type onto HostAuth connection flags
        int flags = 0;
        switch (inSecurity) {
            case 0:
                flags |= 0;
                break;
            case 1:
            case 2:
                flags |= 9;
                break;
            case 3:
            case 4:
                flags |= 0xa;
                break;
            case 5:
                flags |= 5;
                break;
            default:
                Log.e(LOG_TAG, "setAuthParameters wrong security type = " + inSecurity);
                return false;
        }

        switch (mServerType) {
            case STORE_SCHEME_IMAP:
            case STORE_SCHEME_POP3:
                hostAuth.setConnection(getPop3ImapServerType(direction), inServerAddress, inPort, flags);
            break;
            case STORE_SCHEME_EAS:
                hostAuth.setConnection("eas", inServerAddress, inPort, flags);
            default:
            break;
        }

        String pswd = SimpleEncryptUtil.decryptBasedOnPolicy(encrAlgo, inPassword, null);
        hostAuth.setLogin(inLogin, pswd);

        printAuthDebugInfo(hostAuth);

        return true;
    }

    private void printAuthDebugInfo(HostAuth hostAuth) {
        final StringBuilder sb = new StringBuilder();

        sb.append("add account: protocol=" + hostAuth.mProtocol);
        sb.append(" | port=" + hostAuth.mPort);
        sb.append(" | login=" + hostAuth.mLogin);
        sb.append(" | serverAddress=" + hostAuth.mAddress);
        sb.append(" | flags=" + hostAuth.mFlags);
        sb.append(" | Uri=" + hostAuth.mBaseUri);
        sb.append(" Domain=" + hostAuth.mDomain);
        sb.append(" ClientAlias=" + hostAuth.mClientCertAlias);

        Log.i(LOG_TAG, sb.toString());
    }
    private String getPop3ImapServerType(int direction) {
        if (direction == OUTGOING) {
            return "smtp";
        }
        return ((mServerType == STORE_SCHEME_IMAP) ? "imap" : "pop3");
    }

    /**
     * Sets the remaining account fields from the intent extras.
     */
    private void populateSetupData(final Intent intent) {
        Account account = mSetupData.getAccount();
        account.setDeletePolicy(12);

        // Specify sync interval, if any. If no valid syncInterval is specified,
        // then set to "15 minutes".
        int syncInterval = intent.getIntExtra("sync_interval", 15);
        if (syncInterval < -2 || syncInterval == 0) {
            syncInterval = 15;
        }
        account.setSyncInterval(syncInterval);

        // Specify sync over WiFi only, if any. Default is "true"
        int newFlags = (account.getFlags() & ~0x101);
        if (intent.getBooleanExtra("download_wifi", true)) {
            newFlags |= 0x100;
        }
        if (mServerType == STORE_SCHEME_IMAP) {
            newFlags |= 0x800;
        }

        // Specify Notify on New Email if any.  Default is "true"
        final boolean isNotifyOnNewEmail;
        isNotifyOnNewEmail = intent.getBooleanExtra("notify", true);
        if (isNotifyOnNewEmail) {
            newFlags |= 1;
        } else {
            newFlags &= ~1;
        }

        // Specify Vibrate Enabled if any.  Default is "false"
        final boolean isVibrateEnabled = intent.getBooleanExtra(
                "vibrate", false);
        if (isVibrateEnabled) {
            newFlags |= 2;
        } else {
            newFlags &= ~2;
        }

        account.setFlags(newFlags);
        if (DataSaverUtility.getDefaultSyncOverWifiOnlyEnabled(this)) {
            account.mMotorolaFlags |= DataSaverUtility.MOTOROLA_FLAGS_SYNC_WIFI;
        }

        final String signatureB64 =
                intent.getStringExtra("signature_b64");
        if (signatureB64 != null) {
            byte[] s = Base64.decode(signatureB64, Base64.DEFAULT);
            account.setSignature(new String(s));
        } else {
            account.setSignature(account.getSignature());
        }
    }

    private void getAccountPolicies(final Intent intent) {
        final Account account = mSetupData.getAccount();

        if (mAccountCheckTask == null) {
            mAccountCheckTask = (AccountCheckTask) new AccountCheckTask(account, intent).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        printAccountDebugInfo(account);
    }

    private void printAccountDebugInfo(final Account account) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Account id=" + account.getId());
        sb.append(" name=" + account.getDisplayName());
        sb.append(" Email=" + account.getEmailAddress());
        sb.append(" SenderName=" + account.getSenderName());
        sb.append(" flags=" + account.getFlags());
        sb.append(" Delete Policy=" + account.getDeletePolicy());
        sb.append(" protocol=" + account.getProtocol(this));

        Log.d(LOG_TAG, sb.toString());
    }


    /*
     * This class checks the settings supplied by the intent against the server.
     */
    private class AccountCheckTask extends AsyncTask<Void, Integer, MessagingException> {

        final Context mContext;
        final Account mAccount;
        final Intent mIntent;
        final String mStoreHost;
        final String mCheckEmail;
        final String mCheckPassword;

        public AccountCheckTask(Account checkAccount, final Intent intent) {
            mContext = AutoEmailAccountManager.this;
            mAccount = checkAccount;
            mStoreHost = checkAccount.mHostAuthRecv.mAddress;
            mCheckEmail = checkAccount.mEmailAddress;
            mCheckPassword = checkAccount.mHostAuthRecv.mPassword;
            mIntent = intent;
        }

        @Override
        protected MessagingException doInBackground(Void... params) {
            MessagingException result = null;
            try {
                // Validate account - Check if the server accepts these credentials and
                // retrieve all the related Policies
                Store store = Store.getInstance(mAccount, mContext);
                Bundle bundle = store.checkSettings();
                if (bundle == null) {
                    Log.e(LOG_TAG, " Bundle NULL ");
                    result = new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION);
                    return result;
                }

                // Fix up the account to indicate that we've already validated the protocol
                mAccount.mProtocolVersion = bundle.getString(
                        "validate_protocol_version");
                int resultCode =
                        bundle.getInt("validate_result_code");

                // Now fill out the Account with the new contents
                String redirect = bundle.getString("validate_redirect_address",
                        null);
                if (redirect != null) {
                    mAccount.mHostAuthRecv.mAddress = redirect;
                }

                if ((resultCode == MessagingException.SECURITY_POLICIES_REQUIRED)
                        && mAccount.isSaved()) {
                    resultCode = MessagingException.NO_ERROR;
                }
                if (resultCode == MessagingException.SECURITY_POLICIES_REQUIRED) {
                    mSetupData.setPolicy(bundle.getParcelable(
                            "validate_policy_set"));
                    result = new MessagingException(resultCode, mStoreHost);
                } else if (resultCode == 8) {
                    Policy policy = bundle.getParcelable(
                            "validate_policy_set");
                    String unSupported = policy.mProtocolPoliciesUnsupported;
                    String[] data = unSupported.split("\u0001");
                    String msg = "unSupported=" + unSupported + " data=" + data + " policy= " + policy;
                    Log.e(LOG_TAG, msg);
                    result = new MessagingException(resultCode, mStoreHost, data);
                } else if (resultCode != MessagingException.NO_ERROR) {
                    String errorMsg = bundle.getString("validate_error_message");
                    result = new MessagingException(resultCode, errorMsg);
                }
            } catch (MessagingException me) {
                result = me;
            }

            return result;
        }

        @Override
        protected void onPostExecute(MessagingException result) {
            mAccountCheckTask = null;
            if (result == null) {
                // No error - account is OK
                Message msg = mHandler.obtainMessage(MSG_ACCOUNT_POLICIES_CHECKED, mIntent);
                mHandler.sendMessage(msg);
            } else {
                int exceptionType = result.getExceptionType();
                switch (exceptionType) {
                    case MessagingException.NO_ERROR:
                    case 4:
                    case MessagingException.SECURITY_POLICIES_REQUIRED:
                        // If this is secure exchange, we will get these results
                        // But we still want to save the data...
                        Log.d(LOG_TAG, "Exception Type=" + exceptionType);
                        Log.d(LOG_TAG, "Ready2Go EAS to add account deferring with security policy enforced");
                        Message msg = mHandler.obtainMessage(MSG_ACCOUNT_POLICIES_CHECKED, mIntent);
                        mHandler.sendMessage(msg);
                    break;
                    case MessagingException.AUTHENTICATION_FAILED:
                        sendHandlerMessage(MSG_ACCOUNT_WRONG_USER_PWD, "Authentication failed, Wrong User Or Password");
                    break;
                    case 8:
                        sendHandlerMessage(MSG_ACCOUNT_FAILED, "Security Policies Unsupported");
                    break;
                    default:
                        Log.e(LOG_TAG, "Exception Type=" + exceptionType);
                        sendHandlerMessage(MSG_ACCOUNT_FAILED, "Account Check Failed");
                }
            }
        }
    }

    private void finishAndCommitAccount(final Intent intent) {
        final Account account = mSetupData.getAccount();

        final HostAuth recvAuth = account.getOrCreateHostAuthRecv(this);
        if (recvAuth.mAddress == null) { // Note: mAddress contains the server
             // We can't save an account with an incomplete auth record, so throw it away.
             Log.e(LOG_TAG, "Error: user entered Email app without finishing account adding process");
             mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED );
             return;
        }
        // Finish setting up the account, and commit it to the database
        account.mFlags |= 0x10;

        boolean syncEmail = true;
        boolean syncCalendar = false;
        boolean syncContacts = false;

        if (mServerType == STORE_SCHEME_EAS) {

            // Set the security policy fields of the Account
            Policy actualPolicy = mSetupData.getPolicy();
            if (actualPolicy != null) {
                account.mFlags |= Account.FLAGS_SECURITY_HOLD;
                account.mPolicy = mSetupData.getPolicy();
            }

            syncCalendar = intent.getBooleanExtra(
                    "aes_sync_calendar", true);
            syncContacts = intent.getBooleanExtra(
                    "aes_sync_contacts", true);
            syncEmail = intent.getBooleanExtra(
                    "aes_sync_email", true);
            // Tasks sync is read but not used
            intent.getBooleanExtra(
                    "aes_sync_tasks", true);

            int lookBackDays = intent.getIntExtra(
                    "aes_sync_amount", 2);
            account.setSyncLookback(lookBackDays);
        }

        try {
            PolicyUtils.checkAccountRestrictedByPolicy(this, account, mSetupData.getPolicy());
        } catch (MessagingException e) {
            sendHandlerMessage(MSG_ACCOUNT_FAILED,
                    "Account type not allowed by policy, error " + e.getExceptionType());
            return;
        }

        final boolean email = syncEmail;
        final boolean calendar = syncCalendar;
        final boolean contacts = syncContacts;
        UnifiedEmailAsyncTask.runAsyncSerial(new Runnable() {
            @Override
            public void run() {
                final Context context = AutoEmailAccountManager.this;
                final HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
                final Account existingAccount =
                        Utility.findExistingAccount(context, -1L, recvAuth.mAddress, recvAuth.mLogin);
                if (existingAccount != null) {
                    Log.e(LOG_TAG, "Trying to add duplicate account: " + account.getEmailAddress());
                    mHandler.sendEmptyMessage(MSG_ACCOUNT_DUPLICATED_ACCOUNT);
                } else {
                    try {
                        AccountSettingsUtils.commitSettings(context, account);
                        EmailServiceUtils.setupAccountManagerAccount(context, account,
                                email, calendar, contacts, mAccountManagerCallback);
                    } catch (final IllegalArgumentException e) {
                        Log.e(LOG_TAG, "Error commiting account: " + e.getMessage());
                        mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED);
                    }
                }
            }
        });
    }

    // Called via callback after final setup steps are complete
    private void optionsComplete() {
        Log.d(LOG_TAG, "options complete for Auto Email Account Manager");
        saveAccountAndFinish();
    }

    /**
     * Used in account setup after the account has been checked for validity.
     */
    private void saveAccountAndFinish() {
        final Account account = mSetupData.getAccount();
        // Clear the incomplete and security hold flags
        account.mFlags &= ~0x30;

        AccountSettingsUtils.commitSettings(this, account);
        MailActivityEmail.setServicesEnabledSync(this);

        Message msg = mHandler.obtainMessage(MSG_ACCOUNT_CREATED_SUCCESS, new Long(account.mId));
        mHandler.sendMessage(msg);
    }

    AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                bundle.keySet();
                optionsComplete();
                return;
            } catch (OperationCanceledException e) {
                Log.e(LOG_TAG, "addAccount was canceled");
            } catch (IOException e) {
                Log.e(LOG_TAG, "addAccount failed: " + e);
            } catch (AuthenticatorException e) {
                Log.e(LOG_TAG, "addAccount failed: " + e);
            }
            mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED );
        }
    };

    private void deleteAccount(final Intent intent) {

        mEraseList = intent.getStringArrayExtra("email_array");

        if (mEraseList == null || mEraseList.length == 0) {
            Log.e(LOG_TAG, "deleteAccount: no accounts provided");
            mHandler.sendEmptyMessage( MSG_ACCOUNT_DELETE );
            return;
        }
        Log.e(LOG_TAG, "deleteAccount: not supported");
    }

    private void sendHandlerMessage(final int what, final String msg){
        Message message = mHandler.obtainMessage(what, msg);
        mHandler.sendMessage(message);
    }
}
