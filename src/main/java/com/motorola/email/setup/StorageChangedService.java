/*
 * Rechecks the certificate of every account with a non-empty certAlias by running the full check
 * for each one. An alias that fails is cleared, and the certAlias column is written back for each
 * checked account. IntentService runs this on a worker thread, so the blocking KeyChain and
 * service-proxy calls inside the check are allowed there.
 */
package com.motorola.email.setup;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

public class StorageChangedService extends IntentService {
    /**
     * SQL selection limiting the query to accounts with a certificate alias set.
     */
    public static final String EAS_CERT_ACCOUNTS_SELECTION = "certAlias <> ''";

    public StorageChangedService() {
        super("StorageChangedService");
        // With redelivery, if the process dies mid-run the intent is delivered again and the whole
        // scan repeats.
        setIntentRedelivery(true);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                EAS_CERT_ACCOUNTS_SELECTION, null, null);
        if((c != null) && c.moveToFirst()) {
           do {
            Account account = EmailContent.getContent(this, c, Account.class);
            // Re-tested in memory, so a row whose loaded alias is empty is skipped.
            if (account != null && !TextUtils.isEmpty(account.mCertAlias)) {
                Log.d(Logging.LOG_TAG, "Checking certificate: " + account.mCertAlias);
                Boolean res = SMIMESettingsFragment.checkCertificateExchange(this,
                        account.mCertAlias, account);
                Log.d(Logging.LOG_TAG, "Certificate checking result = " + res);

                // Drop the alias of a certificate that no longer passes the check
                if (!res) {
                    account.mCertAlias = "";
                }
                // Written even when the check passed, so an unchanged alias is stored again.
                ContentValues cv = new ContentValues();
                cv.put("certAlias", account.mCertAlias);
                account.update(this, cv);
            }
           }while(c.moveToNext());
           c.close();
        } else if (c != null)
          c.close();
    }
}
