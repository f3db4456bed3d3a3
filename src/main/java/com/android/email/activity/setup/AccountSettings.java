/*
 * Builds the account's preference screen in code. The entries made here are not persisted: the
 * signature and Wi-Fi entries write to the account themselves, and the others open further
 * screens. onCreate reads the id from the intent data, loads both the provider account and the UI
 * account, and closes if either is missing. The S/MIME and out-of-office entries re-open this
 * activity with EXTRA_SHOW_FRAGMENT. In that case onCreate stops after super.onCreate, and
 * PreferenceActivity shows the named fragment once isValidFragment accepts it.
 */
package com.android.email.activity.setup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.mail.providers.UIProvider;
import com.motorola.email.activity.setup.OutOfOfficeSettingsFragment;
import com.motorola.email.activity.setup.RichTextPreference;
import com.motorola.email.setup.SMIMESettingsFragment;
import com.motorola.emailcommon.ConfigUtils;
import com.motorola.emailcommon.DataSaverUtility;
import com.motorola.emailcommon.provider.AddressHistory;
import com.motorola.mail.ui.FolderListActivity;
import com.motorola.mail.utils.EmailVibrationPatternManager;

/**
 * An account's settings, opened with ACTION_EDIT on its settingsIntentUri (uiaccountsettings/<id>).
 * It lists the signature, the vibration pattern when the device has patterns, sync over Wi-Fi
 * only (the data saver, which AutoSyncUpdaterService applies), S/MIME settings,
 * out of office and manage folders (Exchange accounts) and clear address history. With
 * EXTRA_SHOW_FRAGMENT it shows only that fragment (S/MIME settings or out of office).
 */
public class AccountSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceActivity has already shown the requested fragment in super.onCreate, so the
        // account screen must not be built on top of it.
        if (getIntent().hasExtra(EXTRA_SHOW_FRAGMENT)) {
            return;
        }
        // The id is the last path segment of the data URI; for example, .../uiaccountsettings/7
        // gives 7.
        final long id = ContentUris.parseId(getIntent().getData());
        final Account account = Account.restoreAccountWithId(this, id);
        // The UI account provides settingsIntentUri and the out-of-office arguments, so the screen
        // cannot be built without it.
        final Cursor c = getContentResolver().query(EmailProvider.uiUri("uiaccount", id),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        final com.android.mail.providers.Account uiAccount =
                c.moveToFirst() ? com.android.mail.providers.Account.builder().buildFrom(c) : null;
        c.close();
        if (account == null || uiAccount == null) {
            finish();
            return;
        }
        setTitle(account.mEmailAddress);
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        // It is not persistent, so the signature lives only in the account row, which the listener
        // writes.
        final RichTextPreference signature = new RichTextPreference(this);
        signature.setPersistent(false);
        signature.setTitle(R.string.account_settings_signature_label);
        signature.setSummary(R.string.account_settings_signature_summary);
        signature.setDialogTitle(R.string.account_settings_signature_label);
        signature.enableToolbar(ConfigUtils.isRichTextSupportEnabled());
        screen.addPreference(signature);
        signature.setText(account.mSignature);
        // Writes the new text to the "signature" column. Returning true lets the preference keep
        // the new value.
        signature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final ContentValues values = new ContentValues();
                values.put("signature", (String) newValue);
                account.update(AccountSettings.this, values);
                return true;
            }
        });

        // The manager returns null when the device has no patterns, and then the entry is left
        // out.
        final Preference vibration =
                EmailVibrationPatternManager.getVibrationPatternPreference(this);
        if (vibration != null) {
            screen.addPreference(vibration);
        }

        if (DataSaverUtility.isDataSaverFeatureEnabled(this)) {
            final CheckBoxPreference wifiOnly = new CheckBoxPreference(this);
            wifiOnly.setPersistent(false);
            wifiOnly.setTitle(R.string.account_settings_sync_wifi_only);
            // The box shows whether the Wi-Fi-only bit is set in the account's flags as loaded at
            // creation.
            wifiOnly.setChecked(
                    (account.mMotorolaFlags & DataSaverUtility.MOTOROLA_FLAGS_SYNC_WIFI) != 0);
            screen.addPreference(wifiOnly);
            wifiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener re-reads the account so that the flags it saves reflect the
                    // current row, not the copy loaded in onCreate. commitSettings then saves it
                    // and runs the auto-sync check for this account.
                    final Account saved = Account.restoreAccountWithId(AccountSettings.this, id);
                    // Checking ORs the Wi-Fi bit in and unchecking ANDs with its complement, so
                    // the other flag bits are kept.
                    saved.mMotorolaFlags = (Boolean) newValue
                            ? saved.mMotorolaFlags | DataSaverUtility.MOTOROLA_FLAGS_SYNC_WIFI
                            : saved.mMotorolaFlags & ~DataSaverUtility.MOTOROLA_FLAGS_SYNC_WIFI;
                    AccountSettingsUtils.commitSettings(AccountSettings.this, saved);
                    return true;
                }
            });
        }

        // setPackage keeps the intent inside this app. The extras name the fragment, its title and
        // the account id.
        addEntry(screen, R.string.motorola_settings_smime_label, new Intent(Intent.ACTION_EDIT,
                uiAccount.settingsIntentUri).setPackage(getPackageName())
                .putExtra(EXTRA_SHOW_FRAGMENT, SMIMESettingsFragment.class.getName())
                .putExtra(EXTRA_SHOW_FRAGMENT_TITLE, R.string.motorola_settings_smime_label)
                .putExtra(SMIMESettingsFragment.BUNDLE_KEY_ACCOUNT_ID, id));
        // Only accounts whose protocol is "eas" get the out-of-office and manage-folders entries.
        if ("eas".equals(account.getProtocol(this))) {
            addEntry(screen, R.string.motorola_ooo_account_settings, new Intent(Intent.ACTION_EDIT,
                    uiAccount.settingsIntentUri).setPackage(getPackageName())
                    .putExtra(EXTRA_SHOW_FRAGMENT, OutOfOfficeSettingsFragment.class.getName())
                    .putExtra(EXTRA_SHOW_FRAGMENT_TITLE, R.string.motorola_ooo_account_settings)
                    .putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS,
                            OutOfOfficeSettingsFragment.ofTopLevelTree(uiAccount).getArguments()));
            addEntry(screen, R.string.account_settings_manage_folders,
                    new Intent(this, FolderListActivity.class)
                            .putExtra(FolderListActivity.EXTRA_ACCOUNT_ID, id));
        }
        // This entry has no intent; its click clears the saved addresses for this account's
        // address and reports the click as handled.
        addEntry(screen, R.string.account_settings_clear_address_history, null)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AddressHistory.clearAddressHistory(AccountSettings.this,
                                account.mEmailAddress);
                        return true;
                    }
                });
    }

    /**
     * addEntry returns the preference so that a caller can attach a listener, as the clear-history
     * entry does.
     */
    private Preference addEntry(PreferenceScreen screen, int title, Intent intent) {
        final Preference entry = new Preference(this);
        entry.setTitle(title);
        entry.setIntent(intent);
        screen.addPreference(entry);
        return entry;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment names may be shown through EXTRA_SHOW_FRAGMENT;
        // PreferenceActivity refuses any other.
        return SMIMESettingsFragment.class.getName().equals(fragmentName)
                || OutOfOfficeSettingsFragment.class.getName().equals(fragmentName);
    }
}
