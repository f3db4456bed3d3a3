/*
 * Checks that the sync updater service cancels pending syncs for accounts that should not sync on
 * the current network. These are the account with motorolaFlags 1 once the network is mobile, and
 * the account whose policy asks for manual sync while roaming. Helpers save accounts and request
 * one sync each, fake the active network, and run the service directly on the intent the app
 * started. Cancelling shows up as the shadow's sync request count falling from 1 to 0.
 */
package com.motorola.email.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncUpdaterServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A saved account whose device account is syncing now. */
    private Account syncing(String address, String protocol, int motorolaFlags, Policy policy) {
        Account account = new Account();
        account.mEmailAddress = address;
        account.mMotorolaFlags = motorolaFlags;
        account.mPolicy = policy;
        account.getOrCreateHostAuthRecv(mApp).setConnection(protocol, "mail.example.com", 443, 1);
        account.save(mApp);
        // Each account starts with one recorded sync request, so a cancel is seen as the count
        // dropping to 0.
        ContentResolver.requestSync(device(account), EmailContent.AUTHORITY, new Bundle());
        return account;
    }

    /**
     * The device account type must match the one the app uses: exchange for eas, email otherwise.
     * Otherwise the sync status would be read for the wrong account.
     */
    private android.accounts.Account device(Account account) {
        return new android.accounts.Account(account.mEmailAddress,
                "eas".equals(account.getProtocol(mApp)) ? "com.android.exchange" : "com.android.email");
    }

    private int syncRequests(Account account) {
        return ShadowContentResolver.getStatus(device(account), EmailContent.AUTHORITY).syncRequests;
    }

    private void onNetwork(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /** Runs the service on the request that the app started last. */
    private void runStartedService() {
        // Idling lets broadcast receivers run and start the service before its intent is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(AutoSyncUpdaterService.class.getName(), started.getComponent().getClassName());
        // The intent is handled on this thread, so the effects are visible as soon as the call
        // returns.
        Robolectric.buildService(AutoSyncUpdaterService.class, started).create().get()
                .onHandleIntent(started);
    }

    @Test
    public void connectivityChangeToMobileCancelsSyncOfDataSaverAccountsOnly() {
        Account dataSaver = syncing("saver@example.com", "imap", 1, null);
        Account plain = syncing("plain@example.com", "imap", 0, null);
        MailActivityEmail.setServicesEnabledSync(mApp);

        onNetwork(ConnectivityManager.TYPE_WIFI, false);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedService();
        // On Wi-Fi, the account with motorolaFlags 1 keeps its sync.
        assertEquals(1, syncRequests(dataSaver));

        onNetwork(ConnectivityManager.TYPE_MOBILE, false);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedService();
        // On mobile, that account's sync is cancelled while the account with flags 0 keeps its
        // request.
        assertEquals(0, syncRequests(dataSaver));
        assertEquals(1, syncRequests(plain));
    }

    @Test
    public void roamingPolicyCancelsSyncWhileRoamingWhenTheAccountsSettingsChange() {
        Policy manual = new Policy();
        manual.mRequireManualSyncWhenRoaming = true;
        Account roamingPolicy = syncing("corp@example.com", "eas", 0, manual);
        Account otherPolicy = syncing("other@example.com", "eas", 0, new Policy());

        // On a mobile network that is not roaming, committing settings runs the service but keeps
        // the sync.
        onNetwork(ConnectivityManager.TYPE_MOBILE, false);
        AccountSettingsUtils.commitSettings(mApp, roamingPolicy);
        runStartedService();
        assertEquals(1, syncRequests(roamingPolicy));

        onNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // While roaming, committing the default-policy account runs the service without cancelling
        // its own sync.
        AccountSettingsUtils.commitSettings(mApp, otherPolicy);
        runStartedService();
        // Committing the account whose policy requires manual sync while roaming cancels its sync.
        AccountSettingsUtils.commitSettings(mApp, roamingPolicy);
        runStartedService();
        assertEquals(0, syncRequests(roamingPolicy));
        assertEquals(1, syncRequests(otherPolicy));
    }
}
