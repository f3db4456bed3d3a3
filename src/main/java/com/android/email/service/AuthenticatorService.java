/*
 * Connects the device's account framework to an authenticator for the app's mail accounts. The
 * system calls onCreate before onBind, so the single Authenticator exists by the time onBind
 * returns its binder, and only for the authenticator action. Adding an account answers with an
 * intent for the setup screen of the requested type. The other requests return null, and the
 * feature check answers false.
 */
package com.android.email.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.motorola.email.setup.MotoAccountSetupBasics;

/**
 * The account authenticator of the app's IMAP/POP3 accounts (type com.android.email), which the
 * device's account settings bind to add an account: addAccount answers the setup screen for the
 * type. The app keeps its accounts' credentials itself, so it hands out no tokens.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder refuses the bind, so callers using any other action cannot reach the
        // authenticator.
        return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())
                ? mAuthenticator.getIBinder() : null;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Kept so addAccount can build the setup intent for the requested type.
         */
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            final Bundle result = new Bundle();
            // A bundle holding KEY_INTENT, rather than an account name, asks the caller to start
            // that activity. Passing accountType lets both this service and its Exchange subclass
            // reuse this screen.
            result.putParcelable(AccountManager.KEY_INTENT,
                    MotoAccountSetupBasics.actionGetCreateAccountIntent(mContext, accountType));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            final Bundle result = new Bundle();
            // Answers false whatever features are asked for, including an empty or null array,
            // since the features argument is never read.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
