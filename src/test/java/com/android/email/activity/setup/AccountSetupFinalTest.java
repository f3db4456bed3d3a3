package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupFinalTest {
    private static String next(Activity activity, String address, String password, String server)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.account_email)).setText(address);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        ((EditText) activity.findViewById(R.id.account_server)).setText(server);
        activity.findViewById(R.id.next).performClick();
        TextView error = activity.findViewById(R.id.account_error);
        String checking = activity.getString(R.string.account_setup_checking);
        for (int i = 0; i < 500 && checking.equals(error.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return error.getText().toString();
    }

    @Test
    public void badInputIsNamedAndNothingIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(AccountSetupFinal.class,
                AccountSetupFinal.actionGetCreateAccountIntent(context, "com.android.exchange"))
                .setup().get();
        assertEquals(R.id.protocol_eas,
                ((RadioGroup) activity.findViewById(R.id.account_protocol)).getCheckedRadioButtonId());

        assertEquals(activity.getString(R.string.account_setup_error_address), next(activity, "", "pw", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_address), next(activity, "bob", "pw", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_password), next(activity, "bob@example.com", "", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_server), next(activity, "bob@example.com", "pw", ""));
        assertEquals(activity.getString(R.string.account_setup_error_server), next(activity, "bob@example.com", "pw", "h:x"));

        // A server that can't be checked: its error is shown and the screen stays.
        ((TextView) activity.findViewById(R.id.account_ssl)).performClick();
        String error = next(activity, "bob@example.com", "pw", "127.0.0.1:1");
        assertTrue(error, error.startsWith("Couldn't set up the account"));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.next).isEnabled());
        assertNull(Utility.getFirstRowLong(context, Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                null, null, null, 0));
        assertEquals(0, AccountManager.get(context).getAccounts().length);
    }
}
