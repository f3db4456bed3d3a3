/*
 * Collects an address, password and server, checks them against the server off the main thread,
 * and saves the account. onClick validates the fields, works out host and port, and fills the
 * setup Account. It then starts CheckAndSaveTask: doInBackground runs check and, when the server
 * sets no policy, saves the account. onPostExecute then shows the error, the policy dialog or the
 * result on the main thread. Accepting the dialog starts a second task with policyAccepted true,
 * which skips the check and saves. Next stays disabled while a task runs and is enabled again on
 * an error or on cancelling the dialog.
 */
package com.android.email.activity.setup;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.SecurityPolicy;
import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.eas.EasFolderSync;
import com.motorola.email.policy.PolicyUtils;
import com.motorola.email.setup.MotoAccountSetupBasics;
import com.motorola.emailcommon.DataSaverUtility;

/**
 * Account setup: address, password and server in; the server checks them (Store.checkSettings),
 * then the account, its server settings, policy and mailboxes are saved, the device account
 * is added and an Exchange account's folders are synced. Answers RESULT_OK; started as the plain new-account flow it then opens the Inbox.
 */
public class AccountSetupFinal extends Activity implements View.OnClickListener {
    public static final String EXTRA_FLOW_MODE = MotoAccountSetupBasics.EXTRA_FLOW_MODE;
    public static final String EXTRA_FLOW_ACCOUNT_TYPE = MotoAccountSetupBasics.EXTRA_FLOW_ACCOUNT_TYPE;
    public static final String EXTRA_EMAIL_DOMAIN = "EMAIL_DOMAIN";
    /**
     * FLOW_MODE_NORMAL is also the default when the intent carries no mode. Only that mode opens
     * the mailbox after saving; the other modes just set the result and finish.
     */
    public static final int FLOW_MODE_NORMAL = 0;
    public static final int FLOW_MODE_ACCOUNT_MANAGER = 1;
    public static final int FLOW_MODE_WITH_RESULT = 8;

    /**
     * Written with setFlags, so it replaces any flags the account had instead of adding to them.
     */
    private static final int FLAGS_NOTIFY_NEW_MAIL = 0x1;
    /**
     * Set for the first commit in CheckAndSaveTask and cleared only once the device account was
     * added, so an account still carrying it is one whose save did not get that far.
     */
    private static final int FLAGS_INCOMPLETE = 0x10;

    private SetupDataFragment mSetupData;
    private String mEmailDomain;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mServerView;
    private RadioGroup mProtocolView;
    private CheckBox mSslView;
    private CheckBox mShowPasswordView;
    private TextView mErrorView;
    private View mNextButton;

    public static Intent actionNewAccountIntent(Context context) {
        return new Intent(context, AccountSetupFinal.class)
                .putExtra(EXTRA_FLOW_MODE, FLOW_MODE_NORMAL);
    }

    public static Intent actionNewAccountWithResultIntent(Context context) {
        return new Intent(context, AccountSetupFinal.class)
                .putExtra(EXTRA_FLOW_MODE, FLOW_MODE_WITH_RESULT);
    }

    public static Intent actionGetCreateAccountIntent(Context context, String accountManagerType) {
        return new Intent(context, AccountSetupFinal.class)
                .putExtra(EXTRA_FLOW_MODE, FLOW_MODE_ACCOUNT_MANAGER)
                .putExtra(EXTRA_FLOW_ACCOUNT_TYPE, accountManagerType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_final);
        setTitle(R.string.account_setup_title);
        Intent intent = getIntent();
        // A new SetupDataFragment is made on every onCreate, so an Account built before a
        // recreation is not carried over.
        mSetupData = new SetupDataFragment();
        mSetupData.setFlowMode(intent.getIntExtra(EXTRA_FLOW_MODE, FLOW_MODE_NORMAL));
        mEmailDomain = intent.getStringExtra(EXTRA_EMAIL_DOMAIN);

        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mServerView = (EditText) findViewById(R.id.account_server);
        mProtocolView = (RadioGroup) findViewById(R.id.account_protocol);
        mSslView = (CheckBox) findViewById(R.id.account_ssl);
        mShowPasswordView = (CheckBox) findViewById(R.id.show_password);
        mErrorView = (TextView) findViewById(R.id.account_error);
        mNextButton = findViewById(R.id.next);

        if (mEmailDomain != null) {
            // The domain is shown in the hint. In onClick it is appended as is to an address that
            // has no '@', so the extra has to carry its own separator.
            mEmailView.setHint(getString(R.string.account_setup_email_hint) + " (…" + mEmailDomain + ")");
        }
        // Exchange is preselected only when the caller's account type equals the Exchange
        // account-manager type string; any other or absent type starts on IMAP, and SSL starts
        // checked.
        boolean exchange = getString(R.string.account_manager_type_exchange)
                .equals(intent.getStringExtra(EXTRA_FLOW_ACCOUNT_TYPE));
        mProtocolView.check(exchange ? R.id.protocol_eas : R.id.protocol_imap);
        mSslView.setChecked(true);
        MotoAccountSetupBasics.setShowPasswordView(mShowPasswordView, mPasswordView,
                savedInstanceState);
        mNextButton.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MotoAccountSetupBasics.saveShowPasswordState(outState, mShowPasswordView.isChecked());
    }

    @Override
    public void onClick(View v) {
        String address = mEmailView.getText().toString().trim();
        // With the domain extra set, an input without '@' gets the extra's text appended unchanged
        // before validation. An empty input stays empty, so the address check below reports it.
        if (mEmailDomain != null && !address.isEmpty() && address.indexOf('@') < 0) {
            address += mEmailDomain;
        }
        String password = mPasswordView.getText().toString();
        String server = mServerView.getText().toString().trim();
        // The checks run in this order and stop at the first failure, so only one error shows at a
        // time. Unlike the address and server, the password is not trimmed.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            mErrorView.setText(R.string.account_setup_error_address);
            return;
        } else if (password.isEmpty()) {
            mErrorView.setText(R.string.account_setup_error_password);
            return;
        } else if (server.isEmpty()) {
            mErrorView.setText(R.string.account_setup_error_server);
            return;
        }
        boolean eas = mProtocolView.getCheckedRadioButtonId() == R.id.protocol_eas;
        boolean ssl = mSslView.isChecked();
        int flags = ssl ? HostAuth.FLAG_SSL : 0;
        String host = server;
        // The default port follows the protocol and the SSL box: EAS uses 443 or 80, IMAP uses 993
        // or 143.
        int port = eas ? (ssl ? 443 : 80) : (ssl ? 993 : 143);
        int colon = server.lastIndexOf(':');
        // A number after the last colon replaces the default: "mail:8443" gives host "mail" and
        // port 8443, while "mail:x" is reported as a server error. A colon at index 0 is not
        // split, so ":993" stays the host with the default port.
        if (colon > 0) {
            try {
                port = Integer.parseInt(server.substring(colon + 1));
                host = server.substring(0, colon);
            } catch (NumberFormatException e) {
                mErrorView.setText(R.string.account_setup_error_server);
                return;
            }
        }

        // Fills the one Account kept by mSetupData, so a retry after an error writes over the same
        // object and its existing HostAuth records.
        Account account = mSetupData.getAccount();
        account.setEmailAddress(address);
        account.setDisplayName(address);
        account.setSenderName(address);
        account.setSyncInterval(15);
        account.setFlags(FLAGS_NOTIFY_NEW_MAIL);
        if (DataSaverUtility.getDefaultSyncOverWifiOnlyEnabled(this)) {
            account.mMotorolaFlags |= DataSaverUtility.MOTOROLA_FLAGS_SYNC_WIFI;
        }
        HostAuth recv = account.getOrCreateHostAuthRecv(this);
        recv.setConnection(eas ? "eas" : "imap", host, port, flags);
        recv.setLogin(address, password);
        // Only IMAP gets an outgoing server: SMTP on the same host with the same login, on port
        // 465 with SSL or 587 without. A port typed into the server field applies only to the
        // incoming server.
        if (!eas) {
            HostAuth send = account.getOrCreateHostAuthSend(this);
            send.setConnection("smtp", host, ssl ? 465 : 587, flags);
            send.setLogin(address, password);
        }
        mErrorView.setText(R.string.account_setup_checking);
        // Disabling Next stops a second task from starting while this one runs.
        mNextButton.setEnabled(false);
        new CheckAndSaveTask(account, eas, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the settings on the server and the account type against the local policy, then
     * saves the account; answers an error text or null. A server's policy is first shown to the
     * user, and the account is saved once accepted: on security hold, with the device admin
     * requested, while the device does not meet it.
     */
    private class CheckAndSaveTask extends AsyncTask<Void, Void, String> {
        /**
         * Taken when the task is constructed on the main thread, and used for all the work in
         * doInBackground.
         */
        private final Context mContext = getApplicationContext();
        private final Account mAccount;
        private final boolean mEas;
        private final boolean mPolicyAccepted;
        /**
         * mAdded is set from the account-manager callback. mHeld records that the saved account
         * was put on security hold and makes onPostExecute ask for device admin.
         */
        private boolean mAdded;
        private boolean mHeld;

        CheckAndSaveTask(Account account, boolean eas, boolean policyAccepted) {
            mAccount = account;
            mEas = eas;
            mPolicyAccepted = policyAccepted;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The first run checks the server and stops without saving if the check fails or the
            // server set a policy; onPostExecute then shows the error or the policy dialog. The
            // run started from the dialog skips the check and keeps the policy that the first run
            // put on the same Account.
            if (!mPolicyAccepted) {
                String error = check();
                if (error != null || mAccount.mPolicy != null) {
                    return error;
                }
            }
            // The first commit writes the account marked incomplete, before the device account
            // exists.
            mAccount.mFlags |= FLAGS_INCOMPLETE;
            AccountSettingsUtils.commitSettings(mContext, mAccount);
            EmailServiceUtils.setupAccountManagerAccount(mContext, mAccount, true, mEas, mEas,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                future.getResult();
                                mAdded = true;
                            } catch (Exception e) {
                                mAdded = false;
                            }
                        }
                    });
            // When mAdded is false here, the account stays saved with FLAGS_INCOMPLETE from the
            // first commit, and the error text goes to onPostExecute.
            if (!mAdded) {
                return getString(R.string.account_setup_error_account_manager);
            }
            // Cleared in memory here and written by the second commitSettings below, together with
            // any security hold.
            mAccount.mFlags &= ~FLAGS_INCOMPLETE;
            if (mAccount.mPolicy != null) {
                SecurityPolicy securityPolicy = SecurityPolicy.getInstance(mContext);
                // Active policies are set first, so isActive compares the account's policy with
                // the device's current state. An account whose policy is not met is saved with
                // FLAGS_SECURITY_HOLD.
                securityPolicy.setActivePolicies();
                mHeld = !securityPolicy.isActive(mAccount.mPolicy);
                if (mHeld) {
                    mAccount.mFlags |= Account.FLAGS_SECURITY_HOLD;
                }
            }
            AccountSettingsUtils.commitSettings(mContext, mAccount);
            // Only Exchange accounts get a folder sync at once, run on this background thread
            // after the final commit.
            if (mEas) {
                new EasFolderSync(mContext, mAccount).performOperation();
            }
            MailActivityEmail.setServicesEnabledSync(mContext);
            return null;
        }

        /** The server's check and the local policy's; sets the server's policy on the account. */
        private String check() {
            HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
            // An existing account with the same server address and login is rejected before the
            // server is contacted.
            if (Utility.findExistingAccount(mContext, -1L, recv.mAddress, recv.mLogin) != null) {
                return getString(R.string.account_setup_error_duplicate);
            }
            try {
                // Store.getInstance picks the store from the receive protocol. An unknown protocol
                // throws and falls to the default message in the catch below.
                Bundle bundle = Store.getInstance(mAccount, mContext).checkSettings();
                int resultCode = bundle.getInt("validate_result_code");
                mAccount.mProtocolVersion = bundle.getString("validate_protocol_version");
                // SECURITY_POLICIES_REQUIRED is not an error: the policy goes onto the account and
                // the local policy check still runs. Any other code except NO_ERROR is rethrown so
                // that it shares the mapping below.
                if (resultCode == MessagingException.SECURITY_POLICIES_REQUIRED) {
                    mAccount.mPolicy = (Policy) bundle.getParcelable("validate_policy_set");
                } else if (resultCode != MessagingException.NO_ERROR) {
                    throw new MessagingException(resultCode,
                            bundle.getString("validate_error_message"));
                }
                // Also reached with mPolicy null when the server set no policy.
                PolicyUtils.checkAccountRestrictedByPolicy(mContext, mAccount, mAccount.mPolicy);
            } catch (MessagingException e) {
                switch (e.getExceptionType()) {
                    case MessagingException.AUTHENTICATION_FAILED:
                        return getString(R.string.account_setup_error_auth);
                    case MessagingException.POP_IMAP_NOT_ALLOWED:
                        return getString(R.string.account_setup_error_pop_imap_not_allowed);
                    case MessagingException.CONSUMER_EMAIL_NOT_ALLOWED:
                        return getString(R.string.account_setup_error_consumer_email_not_allowed);
                    // Other types show the exception's message or, when it has none, "error"
                    // followed by its type number.
                    default:
                        return getString(R.string.account_setup_error_failed,
                                e.getMessage() != null ? e.getMessage()
                                        : "error " + e.getExceptionType());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                mErrorView.setText(error);
                mNextButton.setEnabled(true);
                return;
            }
            // A policy set in the first run means nothing has been saved yet; the dialog decides
            // whether a second task saves it.
            if (!mPolicyAccepted && mAccount.mPolicy != null) {
                showPolicyWarning(mAccount, mEas);
                return;
            }
            // The result carries the new account's id, and the caller gets RESULT_OK in every flow
            // mode.
            Intent result = new Intent().putExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, mAccount.mId);
            setResult(RESULT_OK, result);
            if (mSetupData.getFlowMode() == FLOW_MODE_NORMAL) {
                startActivity(new Intent(AccountSetupFinal.this, MailActivityEmail.class)
                        .putExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, mAccount.mId));
            }
            // A held account also gets the device-admin request; both activities are started
            // before finish.
            if (mHeld) {
                startActivity(SecurityPolicy.getInstance(mContext).getAddAdminIntent(
                        getString(R.string.account_setup_admin_explanation)));
            }
            finish();
        }
    }

    /** Shows what the server's policy asks of the device; the account is saved once accepted. */
    private void showPolicyWarning(final Account account, final boolean eas) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_setup_policy_title)
                .setMessage(getString(R.string.account_setup_policy_message)
                        + PolicyUtils.getPolicyRequiredWarningMsg(this, account.mPolicy))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK runs the task again on the same account with policyAccepted true, so
                        // doInBackground goes straight to saving.
                        new CheckAndSaveTask(account, eas, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel saves nothing; it clears the status text and lets the user edit
                        // the fields and try again.
                        mErrorView.setText(null);
                        mNextButton.setEnabled(true);
                    }
                })
                .show();
    }
}
