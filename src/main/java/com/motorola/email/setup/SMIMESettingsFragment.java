/*
 * Shows and edits one account's S/MIME settings: the encryption and signature algorithms, whether
 * each is on by default, and the certificate alias used for them. onCreate loads the Account, and
 * each listener writes its change into that in-memory object and sets mSaveOnExit. onPause writes
 * the S/MIME columns back to the provider only when that flag is set. A stored alias is rechecked
 * locally by a fast background task before the settings are shown, while a newly picked alias gets
 * a full check that also asks the Exchange service proxy to validate the chain. The task's
 * progress states show or dismiss a retained progress dialog, and onResume replays the last state
 * if it arrived while the fragment was detached.
 */
package com.motorola.email.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.email.cryptography.CryptographicModeHelper;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.motorola.email.R;
import com.motorola.exchange.service.MotoExchangeServiceProxy;
import com.motorola.exchange.smime.SmimeUtils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SMIMESettingsFragment extends PreferenceFragment {

    /**
     * Key for the account id, read from fragment arguments or the host intent and also written to
     * the saved-instance bundle.
     */
    public static final String BUNDLE_KEY_ACCOUNT_ID = "SMIMESettingsFragment.account_id";
    private static final String BUNDLE_KEY_ACCOUNT = "SMIMESettingsFragment.account";
    private static final String BUNDLE_KEY_ACTIVITY_TITLE = "SMIMESettingsFragment.title";

    private static final String PREFERENCE_ENCRYPTION = "motorola_smime_encryption";
    private static final String PREFERENCE_ENCRYPTION_DEFAULT = "motorola_smime_encryption_default";
    private static final String PREFERENCE_SIGNATURE = "motorola_smime_signature";
    private static final String PREFERENCE_SIGNATURE_DEFAULT = "motorola_smime_signature_default";
    private static final String PREFERENCE_CERTIFICATE = "motorola_smime_certificate";
    private static final String PREFERENCE_ENCRYPTION_CATEGORY = "motorola_smime_encryption_category";
    private static final String PREFERENCE_SIGNATURE_CATEGORY = "motorola_smime_signature_category";

    /**
     * Progress states passed to reportProgress; STATE_START means no check has reported yet, so
     * onResume has nothing to replay.
     */
    private static final int STATE_START = -1;
    private static final int STATE_GET_CERTIFICATE_LIST = 0;
    private static final int STATE_CHECK_CERTIFICATE = 1;
    private static final int STATE_DONE = 2;

    /**
     * Bound in onCreate from the preference XML by the keys above; every later method dereferences
     * them without a null check.
     */
    ListPreference mEncryptionPref;
    ListPreference mSignaturePref;
    CheckBoxPreference mEncryptionDefaultPref;
    CheckBoxPreference mSignatureDefaultPref;
    PreferenceScreen mCertificatePref;
    PreferenceCategory mEncryptionCategory;
    PreferenceCategory mSignatureCategory;

    /**
     * Set by every user edit and every automatic correction; onPause persists the account only
     * when this is true.
     */
    private boolean mSaveOnExit = false;
    private Account mAccount;
    private long mAccountId;
    /**
     * Last state given to reportProgress, kept so onResume can re-show or dismiss the dialog after
     * a change that happened while detached.
     */
    private int mState = STATE_START;
    private ProgressDialogFragment mProgressDialog;
    /**
     * The running certificate check, cancelled when a new certificate is picked or the fragment is
     * destroyed.
     */
    private CheckCertificateTask mCheckCertTask;

    private static final int CERTIFICATE_REQUEST = 0;

    /**
     * reportProgress uses the FragmentManager only while this is true.
     */
    private boolean mAttached;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win; without them the id comes from the host intent, defaulting to -1 when the
        // extra is absent.
        final Bundle args = getArguments();
        if (args != null) {
            mAccountId = args.getLong(BUNDLE_KEY_ACCOUNT_ID);
        } else {
            final Intent i = getActivity().getIntent();
            mAccountId = i.getLongExtra(BUNDLE_KEY_ACCOUNT_ID, -1);
        }
        // Saved state overrides both sources and restores the possibly edited Account, so changes
        // not yet saved survive recreation.
        if (savedInstanceState != null) {
            // Restore our account object and the activity title
            mAccount = savedInstanceState.getParcelable(BUNDLE_KEY_ACCOUNT);
            mAccountId = savedInstanceState.getLong(BUNDLE_KEY_ACCOUNT_ID);
            getActivity().setTitle(savedInstanceState
                    .getString(BUNDLE_KEY_ACTIVITY_TITLE));
        }

        Log.d(Logging.LOG_TAG, "SMIMESettingsFragment onCreate: accountId=" + mAccountId);

        addPreferencesFromResource(R.xml.motorola_smime_preferences);

        if (mAccount == null) {
            mAccount = Account.restoreAccountWithId(getActivity(), mAccountId);
        }

        mEncryptionPref = (ListPreference) findPreference(PREFERENCE_ENCRYPTION);
        // Initial summary reflects the preference's own stored value; loadSettings later resets
        // both from the account.
        mEncryptionPref.setSummary(mEncryptionPref.getEntry());
        mEncryptionPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String sValue = newValue.toString();
                        int nValue;
                        // Update your summary status
                        int index = mEncryptionPref.findIndexOfValue(sValue);
                        mEncryptionPref.setSummary(mEncryptionPref.getEntries()[index]);
                        // Save the new data
                        nValue = Integer.parseInt(sValue);
                        mAccount.mEncryptionAlgorithm = nValue;
                        mSaveOnExit = true;
                        return true;
                    }
                });

        mSignaturePref = (ListPreference) findPreference(PREFERENCE_SIGNATURE);
        mSignaturePref.setSummary(mSignaturePref.getEntry());
        mSignaturePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String sValue = newValue.toString();
                int nValue;
                // Update your summary status
                int index = mSignaturePref.findIndexOfValue(sValue);
                mSignaturePref.setSummary(mSignaturePref.getEntries()[index]);
                // Save the new data
                nValue = Integer.parseInt(sValue);
                mAccount.mSignAlgorithm = nValue;
                mSaveOnExit = true;
                return true;
            }
        });

        int mode = CryptographicModeHelper.getCryptographicMode();
        // Mode 1: FIPS mode
        if (mode == CryptographicModeHelper.FIPS_140_2_MODE) {

            // In FIPS mode only the FIPS algorithms are offered; fall back to
            // the first one if the account's current choice is not among them.
            String[] encryptionFipsValues = getResources().getStringArray(
                    R.array.motorola_smime_encryption_fips_values);
            mEncryptionPref.setEntries(R.array.motorola_smime_encryption_fips_entries);
            mEncryptionPref.setEntryValues(encryptionFipsValues);

            // Matching is on string forms, so algorithm 5 is found only if the FIPS values contain
            // exactly "5".
            boolean fipsValueFound = false;
            for (String fipsValue : encryptionFipsValues) {
                if (fipsValue.equals(String.valueOf(mAccount.mEncryptionAlgorithm))) {
                    fipsValueFound = true;
                }
            }
            // The fallback also sets mSaveOnExit so the corrected algorithm reaches the provider
            // on pause.
            if (!fipsValueFound) {
                mAccount.mEncryptionAlgorithm = Integer.parseInt(encryptionFipsValues[0]);
                mSaveOnExit = true;
            }

            // and the signature...
            String[] signatureFipsValues = getResources().getStringArray(
                    R.array.motorola_smime_signature_fips_values);
            mSignaturePref.setEntries(R.array.motorola_smime_signature_fips_entries);
            mSignaturePref.setEntryValues(signatureFipsValues);

            boolean signatureFipsValueFound = false;
            for (String fipsValue : signatureFipsValues) {
                if (fipsValue.equals(String.valueOf(mAccount.mSignAlgorithm))) {
                    signatureFipsValueFound = true;
                }
            }
            if (!signatureFipsValueFound) {
                mAccount.mSignAlgorithm = Integer.parseInt(signatureFipsValues[0]);
                mSaveOnExit = true;
            }
        }

        mEncryptionDefaultPref = (CheckBoxPreference) findPreference(PREFERENCE_ENCRYPTION_DEFAULT);
        mEncryptionDefaultPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the checkbox's boolean, round-tripped through its string form.
                SmimeUtils.setSMIMEEncryptionDefault(mAccount, new Boolean(newValue.toString()));
                mSaveOnExit = true;
                return true;
            }
        });

        mSignatureDefaultPref = (CheckBoxPreference) findPreference(PREFERENCE_SIGNATURE_DEFAULT);
        mSignatureDefaultPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SmimeUtils.setSMIMESignatureDefault(mAccount, new Boolean(newValue.toString()));
                mSaveOnExit = true;
                return true;
            }
        });

        mCertificatePref = (PreferenceScreen) findPreference(PREFERENCE_CERTIFICATE);
        mEncryptionCategory = (PreferenceCategory) findPreference(PREFERENCE_ENCRYPTION_CATEGORY);
        mSignatureCategory = (PreferenceCategory) findPreference(PREFERENCE_SIGNATURE_CATEGORY);

        // With an alias, loadSettings waits until the fast check's onPostExecute; without one the
        // screen is filled at once with the settings disabled.
        String certAlias = mAccount.mCertAlias;
        if (!TextUtils.isEmpty(certAlias)) {
            mCheckCertTask = (CheckCertificateTask) new CheckCertificateTask(true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, certAlias);
        } else {
            loadSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Push current account, its id and the activity title to the bundle
        outState.putParcelable(BUNDLE_KEY_ACCOUNT, mAccount);
        outState.putLong(BUNDLE_KEY_ACCOUNT_ID, mAccountId);
        // The cast assumes the activity title is a String.
        outState.putString(BUNDLE_KEY_ACTIVITY_TITLE, (String) getActivity().getTitle());
    }

    /**
     * An empty or null alias stores "" on the account, disables both algorithm categories and
     * shows the no-certificate label; any other alias enables them and becomes the summary.
     */
    private void setCertificate(String certAlias) {
        if (!TextUtils.isEmpty(certAlias)) {
            setSettingsEnabled(true);
            mAccount.mCertAlias = certAlias;
            mCertificatePref.setSummary(certAlias);
        } else {
            setSettingsEnabled(false);
            mAccount.mCertAlias = "";
            mCertificatePref.setSummary(R.string.account_setup_exchange_no_certificate);
        }
    }

    private void setSettingsEnabled(boolean enable) {
        mEncryptionCategory.setEnabled(enable);
        mSignatureCategory.setEnabled(enable);
    }

    /**
     * Restore settings from the current account record
     */
    private void loadSettings() {
        
        setCertificate(mAccount.mCertAlias);
        // Enabled here because the click handler disables it while the picker is open.
        mCertificatePref.setEnabled(true);

        mCertificatePref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        onCertificateRequested();
                        // Kept disabled until onActivityResult, so repeated taps cannot launch the
                        // picker twice.
                        mCertificatePref.setEnabled(false);
                        return true;
                    }
                });
        // Values are shown through their string form, which must match an entry value, for example
        // 2 selects the entry whose value is "2".
        Integer crypto = mAccount.mEncryptionAlgorithm;
        mEncryptionPref.setValue(crypto.toString());
        mEncryptionPref.setSummary(mEncryptionPref.getEntry());
        crypto = mAccount.mSignAlgorithm;
        mSignaturePref.setValue(crypto.toString());
        mSignaturePref.setSummary(mSignaturePref.getEntry());

        mEncryptionDefaultPref.setChecked(SmimeUtils.isSMIMEEncryptionDefault(mAccount));
        mSignatureDefaultPref.setChecked(SmimeUtils.isSMIMESignatureDefault(mAccount));
    }

    private void onCertificateRequested() {
        // The picker answers through onActivityResult with the chosen alias in the
        // "CertificateRequestor.alias" extra.
        Intent intent = new Intent("com.android.email.EXCHANGE_REQUEST_CERT");
        Uri uri = Uri.parse("eas://com.android.emailcommon/certrequest");
        intent.setData(uri);
        startActivityForResult(intent, CERTIFICATE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enabled for any result, since the click handler disabled it.
        mCertificatePref.setEnabled(true);
        Log.i(Logging.LOG_TAG, "SMIMESettingsFragment onActivityResult: resultCode="
                + resultCode);
        if (requestCode == CERTIFICATE_REQUEST) {
            switch (resultCode) {
            case Activity.RESULT_OK:
                // RESULT_OK with no alias extra leaves the current certificate untouched.
                String certAlias = data.getStringExtra("CertificateRequestor.alias");
                if (certAlias != null) {
                    // Cancelling the earlier check keeps its onPostExecute from overwriting the
                    // outcome of this one.
                    if (mCheckCertTask != null) {
                        mCheckCertTask.cancel(true);
                    }
                    mCheckCertTask = (CheckCertificateTask) new CheckCertificateTask(false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, certAlias);
                }
                break;
            // Cancelling the picker clears the certificate, disables the algorithm settings and
            // schedules the empty alias to be saved.
            case Activity.RESULT_CANCELED:
                mSaveOnExit = true;
                setCertificate("");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Full certificate check used for new aliases and by the storage service. It fetches the chain
     * through KeyChain, a blocking call that must run off the main thread, Base64-encodes each
     * certificate's DER bytes, and requires the account address in a subject alternative name. It
     * then has the service proxy validate the encoded chain for the account id. It returns false
     * for a missing chain, a KeyChainException, an encoding error, an address mismatch, or any
     * proxy result other than 1.
     */
    public static boolean checkCertificateExchange(Context context, String certAlias,
            Account account) {
        X509Certificate[] certIS = null;

        try {
            certIS = KeyChain.getCertificateChain(context, certAlias);
            if (certIS == null) {
                return false;
            }
        } catch (KeyChainException e) {
            Log.w(Logging.LOG_TAG, "KeyChainException occurred : " + e);
            return false;
        } catch (InterruptedException e) {
            Log.w(Logging.LOG_TAG, "InterruptedException occurred : " + e);
            return true;
        }
        // Encoded in chain order; Base64.DEFAULT wraps lines and ends with a newline.
        List<String> certList = new ArrayList<String>();
        try {
            for (X509Certificate cert : certIS) {
                certList.add(new String(Base64.encode(cert.getEncoded(), android.util.Base64.DEFAULT)));
            }
        } catch (CertificateEncodingException e) {
            return false;
        }
        boolean result = verifyEmailAddressFromCert(account.getEmailAddress(), certIS);
        if (!result) {
            return false;
        }
        int ret;
        MotoExchangeServiceProxy motoExchangeServiceProxy = MotoExchangeServiceProxy.getInstance(context);
        ret = motoExchangeServiceProxy.validateCertificate(account.getId(), null, certList);
        Log.d(Logging.LOG_TAG, "validation result = " + ret);
        // 1 means the certificate was accepted
        return ret == 1;
    }

    private static boolean verifyEmailAddressFromCert(String email, X509Certificate[] certStore) {
        boolean result = false;
        if(email == null || email.isEmpty()){
            return result;
        }
        for (X509Certificate cert : certStore) {
            try {
                Collection<List<?>> entries = cert.getSubjectAlternativeNames();
                if (entries != null) {
                    for (List<?> entry : entries) {
                        for (Object o: entry) {
                            if (o instanceof String) {
                                String name = (String) o;
                                if (email.equalsIgnoreCase(name)) {
                                    result = true;
                                    return result;
                                }
                            }
                        }
                    }
                }
            } catch (CertificateParsingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Records the state first so it can be replayed; while attached, the two checking states show
     * a single progress dialog, and every other state, such as STATE_DONE, dismisses it.
     */
    public void reportProgress(int state) {
        mState = state;
        if (mAttached) {
            final FragmentManager fm = getFragmentManager();
            switch (state) {
                default:
                    recoverAndDismissDialogManager();
                    break;
                case STATE_GET_CERTIFICATE_LIST:
                case STATE_CHECK_CERTIFICATE:
                    // The tag lookup reuses a dialog that survived recreation, so two checking
                    // states in a row never stack dialogs.
                    mProgressDialog =
                            (ProgressDialogFragment) fm.findFragmentByTag(ProgressDialogFragment.TAG);
                    if (mProgressDialog == null) {
                        mProgressDialog = ProgressDialogFragment.newInstance(this, state);
                        // commitAllowingStateLoss, because progress can arrive after the activity
                        // has saved its state.
                        fm.beginTransaction().add(mProgressDialog, ProgressDialogFragment.TAG).
                                commitAllowingStateLoss();
                    }
                    break;
            }
        }
    }

    /**
     * The field is empty after recreation even though the retained dialog still exists, so the
     * dialog is found again by tag before it is dismissed.
     */
    private void recoverAndDismissDialogManager() {
        if (mProgressDialog == null) {
            final FragmentManager fm = getFragmentManager();
            mProgressDialog =
                    (ProgressDialogFragment) fm.findFragmentByTag(ProgressDialogFragment.TAG);
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so a check ending after destruction never
        // touches the preferences.
        if (mCheckCertTask != null) {
            mCheckCertTask.cancel(true);
        }
        mCheckCertTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // mSaveOnExit is not cleared, so every later pause saves again.
        if (mSaveOnExit) {
            // An alias equal to the no-certificate label text, ignoring case, is stored as empty.
            if (mAccount.mCertAlias.compareToIgnoreCase(getString(R.string.account_setup_exchange_no_certificate)) == 0) {
                mAccount.mCertAlias = "";
            }
            Log.d(Logging.LOG_TAG, "saving SMIME settings: " + mAccount.mEncryptionAlgorithm
                    + " | " + SmimeUtils.isSMIMEEncryptionDefault(mAccount) + " | "
                    + mAccount.mSignAlgorithm + " | " + SmimeUtils.isSMIMESignatureDefault(mAccount)
                    + " | " + mAccount.mCertAlias);
            commitSettings();
        }
    }

    /**
     * Only these four columns are updated, so other account fields edited elsewhere are not
     * overwritten.
     */
    private void commitSettings() {
        ContentValues cv = new ContentValues();
        cv.put("smimeFlags", mAccount.mSmimeFlags);
        cv.put("certAlias", mAccount.mCertAlias);
        cv.put("encryptionAlgorithm", mAccount.mEncryptionAlgorithm);
        cv.put("signAlgorithm", mAccount.mSignAlgorithm);
        mAccount.update(getActivity(), cv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the check finished while detached, this dismisses the leftover dialog; if it is still
        // running, it shows the dialog again.
        if (mState != STATE_START) {
            reportProgress(mState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    /**
     * Indeterminate "checking" dialog retained across configuration changes; the launching state
     * is stored as the target request code. Its cancel button only dismisses the dialog, and the
     * task keeps running.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        public static final String TAG = "PFrag";

        public static ProgressDialogFragment newInstance(SMIMESettingsFragment target, int prog) {
            final ProgressDialogFragment f = new ProgressDialogFragment();
            f.setTargetFragment(target, prog);
            f.setRetainInstance(true);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.
                    setMessage(getActivity().getString(R.string.motorola_settings_smime_checking));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
            return dialog;
        }
    }

    /**
     * Error dialog shown when a newly picked certificate fails the full check; OK, back or an
     * outside tap dismisses it and changes no settings.
     */
    public static class InvalidCertDialog extends DialogFragment {

        public static final String TAG = "InvalidCertDialog";

        public static InvalidCertDialog newInstance() {
            return new InvalidCertDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            return new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.motorola_settings_smime_invalid_certificate_title)
                    .setMessage(R.string.motorola_settings_smime_invalid_certificate)
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.okay_action),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }
                            )
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            dismiss();
        }
    }

    /**
     * Fast mode rechecks a stored alias at startup and clears it on failure. Full mode checks a
     * newly picked alias; on success it stores the alias, and on failure it shows
     * InvalidCertDialog and keeps the previous alias.
     */
    private class CheckCertificateTask extends AsyncTask<String, Integer, Boolean> {
        private final boolean mFastMode;
        private String mCertAlias;

        public CheckCertificateTask(boolean fastMode) {
            mFastMode = fastMode;
        }

        @Override
        protected Boolean doInBackground(String... certAliases) {
            // Published before the blocking work so the dialog is up during the KeyChain call; the
            // STATE_DONE published below dismisses it before onPostExecute runs.
            publishProgress(STATE_CHECK_CERTIFICATE);
            this.mCertAlias = certAliases[0];

            Log.d(Logging.LOG_TAG, "Checking certificate: " + this.mCertAlias);

            Boolean res =false;
            if (mFastMode) {
                res = checkCertificateFast();
            } else {
                res = checkCertificateExchange(getActivity(), this.mCertAlias, mAccount);
            }

            publishProgress(STATE_DONE);

            return res;
        }

        /**
         * Local-only check: true only when KeyChain returns a chain and one of its SAN names
         * matches the account address. The chain is not encoded and the service is not called.
         */
        private boolean checkCertificateFast() {
            X509Certificate[] certIS;
            boolean result = false;
            try {
                certIS = KeyChain.getCertificateChain(getActivity(),
                        mCertAlias);
                if (certIS != null) {
                    result = verifyEmailAddressFromCert(mAccount.getEmailAddress(),
                            certIS);
                }
                if (result) {
                    if (certIS != null) {
                        return true;
                    }
                }
            } catch (KeyChainException e) {
                Log.i(Logging.LOG_TAG, "KeyChainException occurred : " + e);
            } catch (InterruptedException e) {
                Log.i(Logging.LOG_TAG, "InterruptedException occurred : " + e);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Log.d(Logging.LOG_TAG, "Certificate checking result = " + result);
            // A fast failure clears the alias and marks it for saving; loadSettings then shows the
            // no-certificate label and disables the algorithm categories.
            if (mFastMode) {
                if (!result) {
                    mAccount.mCertAlias = "";
                    mSaveOnExit = true;
                }
                loadSettings();
            } else if (result) {
                mSaveOnExit = true;
                mAccount.mCertAlias = mCertAlias;
                loadSettings();
            } else {
                // The existing comment below covers this branch.
                FragmentManager fm = getFragmentManager();
                // fm is null once detached. The tag lookup prevents stacking two error dialogs. The
                // check may end after the screen has saved its state.
                if (fm != null
                        && fm.findFragmentByTag(InvalidCertDialog.TAG) == null) {
                    InvalidCertDialog invalidCert = InvalidCertDialog
                            .newInstance();
                    fm.beginTransaction()
                            .add(invalidCert, InvalidCertDialog.TAG).commitAllowingStateLoss();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... state) {
            // A superseded, cancelled task must not report STATE_DONE, which would dismiss the
            // dialog belonging to the task that replaced it.
            if (!isCancelled()) {
                reportProgress(state[0]);
            }
        }
    }

}
