/*
 * Launches MailActivityEmail under Robolectric and checks where it sends the user. With no
 * account, it finishes and starts an activity chosen by whether the app is a system app and by a
 * carrier system property. With saved accounts, it stays open on an account's inbox, either the
 * one named by an extra or, by default, the first.
 */
package com.android.email2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.android.email.R;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.activity.setup.AppNotSupportedForThisDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MailActivityEmailTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the full create-start-resume lifecycle. The activity must then be finishing,
     * and the intent it started is taken from the shadow's queue of started activities.
     */
    private Intent launchWithoutAccount() {
        MailActivityEmail activity = Robolectric.buildActivity(MailActivityEmail.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutAccountTheLauncherGoesToSetupAsTheHostAllows() {
        assertEquals(AppNotSupportedForThisDevice.class.getName(),
                launchWithoutAccount().getComponent().getClassName());

        // Setting the system flag on the shared ApplicationInfo lasts for the rest of the test, so
        // the carrier case below also runs as a system app. Setup is started with FLOW_MODE 0.
        mApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        Intent setup = launchWithoutAccount();
        assertEquals(AccountSetupFinal.class.getName(), setup.getComponent().getClassName());
        assertEquals(0, setup.getIntExtra("FLOW_MODE", -1));

        // With the carrier property set as well, the launcher sends an action intent instead of
        // naming a component. resolveActivity checks that the manifest maps that action to the
        // list activity.
        ShadowSystemProperties.override("ro.carrier", "vzw");
        Intent chooser = launchWithoutAccount();
        assertEquals("com.motorola.setup.email.LAUNCH_EMAILCHOOSER", chooser.getAction());
        assertEquals("com.motorola.email.setup.EmailListActivity", mApp.getPackageManager()
                .resolveActivity(chooser, 0).activityInfo.name);
    }

    @Test
    public void withAccountsTheLauncherOpensTheNamedOrFirstAccountsInbox() {
        long[] inboxes = new long[2];
        long[] ids = new long[2];
        // commitSettings saves each account and is expected to create its inbox, since
        // findMailboxOfType finds one right after.
        for (int i = 0; i < 2; i++) {
            Account account = new Account();
            account.mEmailAddress = account.mDisplayName = "user" + i + "@example.com";
            account.getOrCreateHostAuthRecv(mApp).setConnection("imap", "example.com", 993, 1);
            AccountSettingsUtils.commitSettings(mApp, account);
            ids[i] = account.mId;
            inboxes[i] = Mailbox.findMailboxOfType(mApp, account.mId, Mailbox.TYPE_INBOX);
        }
        // With no extra, the first account (ids[0]) is opened, and its display name becomes the
        // title.
        MailActivityEmail first = Robolectric.buildActivity(MailActivityEmail.class).setup().get();
        assertFalse(first.isFinishing());
        assertEquals(ids[0], first.mAccountId);
        assertEquals(inboxes[0], first.mInboxId);
        assertNotNull(first.findViewById(R.id.content_pane));
        assertEquals("user0@example.com", first.getTitle().toString());

        // EXTRA_ACCOUNT_ID selects the second account, whose own inbox is then shown.
        MailActivityEmail named = Robolectric.buildActivity(MailActivityEmail.class,
                new Intent().putExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, ids[1])).setup().get();
        assertEquals(inboxes[1], named.mInboxId);
    }
}
