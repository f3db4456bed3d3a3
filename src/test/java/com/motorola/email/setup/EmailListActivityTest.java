/*
 * Robolectric tests for EmailListActivity, the provider chooser started by the LAUNCH_EMAILCHOOSER
 * action. One test seeds AccountManager with accounts of two types and reads each row's
 * description. The other clicks rows and checks the AccountSetupFinal intent each one starts, or,
 * for the INDEX_GMAIL row, the dialog it shows instead of starting anything. Both tests build the
 * activity from chooser(); the second overrides its FLOW_MODE.
 */
package com.motorola.email.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.activity.setup.AccountSetupFinal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmailListActivityTest {
    /**
     * Builds the launch intent with FLOW_MODE 0. A later putExtra with the same key replaces that
     * value, which is how the second test passes 8 through.
     */
    private static Intent chooser() {
        return new Intent("com.motorola.setup.email.LAUNCH_EMAILCHOOSER").putExtra("FLOW_MODE", 0);
    }

    /**
     * Reads the description through the adapter instead of the row view, so it does not depend on
     * child views being laid out. It assumes every adapter item is a ListItem.
     */
    private static String description(ListView list, int row) {
        return ((ListItem) list.getAdapter().getItem(row)).getDesc();
    }

    @Test
    public void rowsListTheDeviceAccountsOfTheirProvider() {
        // Rows follow the address, not the account type. The two exchange-type accounts land in
        // different rows (INDEX_CORP and index 3), and row 3 joins addresses of both types, in the
        // reverse of the order they were added here.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        am.addAccountExplicitly(new android.accounts.Account("me@corp.com", "com.android.exchange"), "", null);
        am.addAccountExplicitly(new android.accounts.Account("me@live.com", "com.android.exchange"), "", null);
        am.addAccountExplicitly(new android.accounts.Account("me@yahoo.co.uk", "com.android.email"), "", null);
        am.addAccountExplicitly(new android.accounts.Account("me@other.org", "com.android.email"), "", null);
        am.addAccountExplicitly(new android.accounts.Account("me@hotmail.com", "com.android.email"), "", null);
        Activity activity = Robolectric.buildActivity(EmailListActivity.class, chooser()).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The seven rows include rows that match no account. The row before INDEX_CORP shows a
        // fixed prompt, and INDEX_GMAIL shows a string resource.
        assertEquals(7, list.getCount());
        assertEquals("Tap to add an account", description(list, EmailListActivity.INDEX_CORP - 1));
        assertEquals("me@corp.com", description(list, EmailListActivity.INDEX_CORP));
        assertEquals("me@hotmail.com, me@live.com", description(list, 3));
        assertEquals("me@yahoo.co.uk", description(list, 4));
        assertEquals("me@other.org", description(list, EmailListActivity.INDEX_OTHERS));
        assertEquals(activity.getString(R.string.Gmail_desc1), description(list, EmailListActivity.INDEX_GMAIL));
        // The navigation button is checked too: its label is the done_email string.
        assertEquals(activity.getString(R.string.done_email),
                ((TextView) activity.findViewById(R.id.navbar_next)).getText().toString());
    }

    @Test
    public void rowsStartSetupWithTheirExtrasAndGmailShowsItsDialog() {
        // FLOW_MODE 8 replaces chooser()'s 0, and the first click checks that it reaches the setup
        // intent unchanged.
        Activity activity = Robolectric.buildActivity(EmailListActivity.class,
                chooser().putExtra("FLOW_MODE", 8)).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // Row 0 starts AccountSetupFinal with a preset EMAIL_DOMAIN. The activity is not
        // finishing, so the later clicks act on the same list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent aol = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSetupFinal.class.getName(), aol.getComponent().getClassName());
        assertEquals("@aol.com", aol.getStringExtra("EMAIL_DOMAIN"));
        assertEquals(8, aol.getIntExtra("FLOW_MODE", -1));
        assertFalse(activity.isFinishing());

        // The INDEX_OTHERS row starts setup with no EMAIL_DOMAIN extra at all.
        list.performItemClick(list.getChildAt(EmailListActivity.INDEX_OTHERS),
                EmailListActivity.INDEX_OTHERS, 0);
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("EMAIL_DOMAIN"));

        // The corp row passes FLOW_ACCOUNT_TYPE with the exchange type in place of a domain.
        list.performItemClick(list.getChildAt(EmailListActivity.INDEX_CORP), EmailListActivity.INDEX_CORP, 0);
        Intent corp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.exchange", corp.getStringExtra("FLOW_ACCOUNT_TYPE"));
        assertNull(corp.getStringExtra("EMAIL_DOMAIN"));

        // This click starts no activity, as the null from getNextStartedActivity shows. Its only
        // effect is an AlertDialog carrying gmail_error_message1.
        list.performItemClick(list.getChildAt(EmailListActivity.INDEX_GMAIL), EmailListActivity.INDEX_GMAIL, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.gmail_error_message1),
                shadowOf(dialog).getMessage().toString());
    }
}
