/*
 * Robolectric tests that drive the account settings screen the way the app opens it, then check
 * where each edit lands: the provider, the user record on the in-process EAS server, the sync
 * framework or the vibration settings. setUp starts a fresh server with one user and saves an
 * "eas" account that points at its port, and tearDown stops the server, so no test sees another's
 * server. open builds the same ACTION_EDIT intent the UI uses, start launches whatever an intent
 * resolves to, and tap clicks a preference row by title and follows any activity that row starts.
 * settle pumps the main looper between short sleeps so work on background threads can post its
 * results. The small view helpers (find, box, click, type, summary, errorDialog) work the
 * out-of-office screen through its row containers and dialogs.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.VibrationPatternManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.email.EasTestAccount;
import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.motorola.email.activity.setup.RichTextPreference;
import com.motorola.email.setup.SMIMESettingsFragment;
import com.motorola.mail.ui.FolderListActivity;
import com.motorola.mail.utils.EmailVibrationPatternManager;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The account settings screen and what it opens, against the Exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Rebuilt by setUp before every test, so each test starts from a new context, server, user and
     * saved account.
     */
    private Context mContext;
    private EasServer mServer;
    /**
     * The server-side user; the out-of-office test reads its stored record back after the screen
     * saves.
     */
    private ServerUser mUser;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // start() returns the running server, whose port account() later writes into every account
        // it builds.
        mServer = new EasServer().start();
        mUser = mServer.addUser("alice@example.com", "secret");
        mAccount = account("alice@example.com", "eas", "secret");
        // The account gets its server folders before any screen opens, so screens that read its
        // mailboxes find them.
        EasTestAccount.syncFolders(mContext, mAccount);
        EasTestAccount.bindExchangeService(mContext, false);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The vibration test registers patterns globally, and they would otherwise add a
        // "Vibration pattern" row to later tests' screens; that test asserts the row is absent
        // first.
        VibrationPatternManager.setPatterns(new String[0]);
    }

    /**
     * Every account, of either protocol, points at this test's server port; save() gives it the
     * mId that open() and the queries rely on.
     */
    private Account account(String address, String protocol, String password) {
        Account account = EasTestAccount.account(protocol, address, password, mServer.getPort());
        account.save(mContext);
        return account;
    }

    /** The screen as the app opens it: ACTION_EDIT on the account's settingsIntentUri. */
    private Activity open(Account account) throws Exception {
        // Reads the account's row from the UI provider with ACCOUNTS_PROJECTION so the builder
        // below derives settingsIntentUri exactly as the mail UI would.
        Cursor c = mContext.getContentResolver().query(Uri.parse(
                "content://com.android.email.provider/uiaccount/" + account.mId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        // The row has to exist, so the account must already be saved; on an empty cursor the
        // builder has no row to read.
        c.moveToFirst();
        // setPackage keeps resolution of the edit intent inside this app.
        Intent intent = new Intent(Intent.ACTION_EDIT, com.android.mail.providers.Account
                .builder().buildFrom(c).settingsIntentUri).setPackage(mContext.getPackageName());
        c.close();
        return start(intent);
    }

    private Activity start(Intent intent) throws Exception {
        // Intents taken from getNextStartedActivity may be implicit; the package manager picks the
        // class, while explicit intents keep their component.
        if (intent.getComponent() == null) {
            intent.setClassName(mContext, mContext.getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name);
        }
        // The activity is built with the intent itself, so it sees the same action, data and
        // extras; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Ten rounds of idle-then-30ms-sleep give background work about 300 ms to post back; the last
     * idle runs anything posted during the final sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists only the screen's top-level preferences, in display order, which is the order the
     * tests compare against.
     */
    private static List<String> titles(Activity settings) {
        PreferenceScreen screen = ((PreferenceActivity) settings).getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /** Taps the row with that title; returns the activity it starts, if any. */
    private Activity tap(Activity settings, String title) throws Exception {
        PreferenceScreen screen = ((PreferenceActivity) settings).getPreferenceScreen();
        // Walks the root adapter because its positions are what onItemClick expects; every row
        // whose title matches is clicked, and if none matches nothing is clicked.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (title.equals(((Preference) screen.getRootAdapter().getItem(i)).getTitle())) {
                screen.onItemClick(((PreferenceActivity) settings).getListView(), null, i, i);
            }
        }
        settle();
        // getNextStartedActivity removes the intent it returns, so a later tap only sees
        // activities started after this one; a row that starts nothing yields null.
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null if the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each out-of-office row is a container, and the checkbox inside it holds the row's state.
     */
    private static CheckBox box(Activity oof, int container) {
        return find(oof.findViewById(container), CheckBox.class);
    }

    /**
     * A container that is not clickable itself passes the click to its first child; either way the
     * looper is settled so dialogs and summaries update.
     */
    private static void click(Activity oof, int id) throws Exception {
        View view = oof.findViewById(id);
        (view instanceof ViewGroup && !view.isClickable()
                ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        settle();
    }

    private static void pressPositive(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Clicking the row shows an input dialog under the fragment tag "InputDialogManager"; the
     * first EditText in it receives the text and the positive button confirms it.
     */
    private static void type(Activity oof, int row, String text) throws Exception {
        click(oof, row);
        Dialog dialog = ((DialogFragment) oof.getFragmentManager()
                .findFragmentByTag("InputDialogManager")).getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        pressPositive(dialog);
    }

    /**
     * Each row shows its current value in a child with id summary, which the tests compare before
     * and after a reload.
     */
    private static String summary(Activity oof, int row) {
        return ((TextView) oof.findViewById(row).findViewById(R.id.summary)).getText()
                .toString();
    }

    /**
     * The screen reports load and save failures through a dialog fragment tagged "ErrorDialog".
     */
    private static Dialog errorDialog(Activity oof) {
        return ((DialogFragment) oof.getFragmentManager().findFragmentByTag("ErrorDialog"))
                .getDialog();
    }

    @Test
    public void exchangeAccountListsItsEntriesAndOpensThem() throws Exception {
        // An EAS account gets all six rows, in this order.
        Activity settings = open(mAccount);
        assertEquals(List.of("Signature", "Sync over Wi-Fi only", "S/MIME settings",
                "Out of office", "Manage folders", "Clear address history"), titles(settings));

        Activity smime = tap(settings, "S/MIME settings");
        assertEquals("S/MIME settings", smime.getTitle().toString());
        Fragment fragment = null;
        for (Fragment f : smime.getFragmentManager().getFragments()) {
            // Keeps the last SMIMESettingsFragment found among the activity's fragments.
            fragment = f instanceof SMIMESettingsFragment ? f : fragment;
        }
        assertNotNull(fragment);
        // a picked certificate that fails its check after the screen has saved its state
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held instead of running, so the certificate check can be
        // made to finish only after the activity has saved its state.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        fragment.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("CertificateRequestor.alias", "nobody"));
        // Puts the activity into the saved-state condition by calling its framework method
        // reflectively, before the held check runs.
        ReflectionHelpers.callInstanceMethod(smime, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, new Bundle()));
        held.forEach(Runnable::run);
        settle();
        // The invalid-certificate dialog must still be added under its tag after the state was
        // saved.
        assertNotNull(smime.getFragmentManager()
                .findFragmentByTag(SMIMESettingsFragment.InvalidCertDialog.TAG));

        Activity folders = tap(settings, "Manage folders");
        assertTrue(folders instanceof FolderListActivity);
        // The folder list gets this account's id; -1 would mean the extra is missing.
        assertEquals(mAccount.mId, folders.getIntent().getLongExtra("accountId", -1));

        // An IMAP account on the same screen lacks the out-of-office and folder rows; the other
        // four keep their order.
        Account imap = account("bob@example.com", "imap", "pw");
        assertEquals(List.of("Signature", "Sync over Wi-Fi only", "S/MIME settings",
                "Clear address history"), titles(open(imap)));
    }

    /** Ticked on mobile data, the account's running sync is cancelled and another's is not. */
    @Test
    public void syncOverWifiOnlyCancelsTheAccountsSyncOnMobileData() throws Exception {
        // A second EAS account shows that the cancel applies per account.
        Account other = account("bob@example.com", "eas", "pw");
        android.accounts.Account device = new android.accounts.Account(mAccount.mEmailAddress,
                "com.android.exchange");
        android.accounts.Account otherDevice = new android.accounts.Account(other.mEmailAddress,
                "com.android.exchange");
        // Both device accounts have a sync pending before the box is ticked.
        ContentResolver.requestSync(device, EmailContent.AUTHORITY, new Bundle());
        ContentResolver.requestSync(otherDevice, EmailContent.AUTHORITY, new Bundle());
        // The active network is connected mobile data, so a ticked wifi-only box applies at once.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Activity settings = open(mAccount);
        tap(settings, "Sync over Wi-Fi only");
        // Runs the started services so the cancel they carry out has happened before the checks.
        EasTestAccount.runServices((Application) mContext);
        assertFalse(ContentResolver.isSyncActive(device, EmailContent.AUTHORITY));
        assertTrue(ContentResolver.isSyncActive(otherDevice, EmailContent.AUTHORITY));

        // Tapping again unticks the box; a fresh sync request for the account then stays active.
        tap(settings, "Sync over Wi-Fi only");
        ContentResolver.requestSync(device, EmailContent.AUTHORITY, new Bundle());
        EasTestAccount.runServices((Application) mContext);
        assertTrue(ContentResolver.isSyncActive(device, EmailContent.AUTHORITY));
        // With the box unticked, the stored account's flags field is back to 0.
        assertEquals(0, Account.restoreAccountWithId(mContext, mAccount.mId).mMotorolaFlags);
    }

    @Test
    public void signatureIsStoredInTheAccount() throws Exception {
        Activity settings = open(mAccount);
        // Signature is the first preference, matching the order checked in the first test.
        RichTextPreference signature = (RichTextPreference) ((PreferenceActivity) settings)
                .getPreferenceScreen().getPreference(0);
        tap(settings, "Signature");
        // Text typed into the preference's editor is kept only once the positive button confirms
        // it, both in the stored account and in the preference.
        signature.getEditText().setText("Alice, sales");
        pressPositive(signature.getDialog());
        assertEquals("Alice, sales",
                Account.restoreAccountWithId(mContext, mAccount.mId).mSignature);
        assertEquals("Alice, sales", signature.getText());
    }

    @Test
    public void outOfOfficeIsLoadedEditedSavedAndReadBack() throws Exception {
        // Opening the screen loads the user's settings from the server; the visible settings view
        // shows the load succeeded, and a new user starts disabled with the schedule rows hidden.
        Activity oof = tap(open(mAccount), "Out of office");
        assertEquals(View.VISIBLE, oof.findViewById(R.id.ooo_settings_view).getVisibility());
        assertFalse(box(oof, R.id.ooo_enable_container).isChecked());
        assertEquals(View.GONE, oof.findViewById(R.id.ooo_schedule_start_date_container)
                .getVisibility());

        click(oof, R.id.ooo_enable_container);
        click(oof, R.id.ooo_enable_schedule_container);
        assertTrue(box(oof, R.id.ooo_enable_schedule_container).isChecked());
        // Next year keeps every picked date in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The end is set first (12 March, 17:45), then the start (10 March, 9:30).
        click(oof, R.id.ooo_schedule_end_date_container);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, Calendar.MARCH, 12);
        pressPositive(date);
        click(oof, R.id.ooo_schedule_end_hour_container);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        pressPositive(time);
        click(oof, R.id.ooo_schedule_start_date_container);
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, Calendar.MARCH, 10);
        pressPositive(date);
        click(oof, R.id.ooo_schedule_start_hour_container);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        pressPositive(time);
        // Moving the end to 9 March, before the 10 March start, must leave the end summary
        // unchanged, so the screen refuses an end earlier than the start.
        String end = summary(oof, R.id.ooo_schedule_end_date_container);
        click(oof, R.id.ooo_schedule_end_date_container);
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, Calendar.MARCH, 9);
        pressPositive(date);
        assertEquals(end, summary(oof, R.id.ooo_schedule_end_date_container));
        type(oof, R.id.ooo_inside_org_msg_container, "Back on Friday");
        // Turning on the auto reply enables the outside-organization rows; the first choice in the
        // reply-to list is read back after the reload as "Anyone outside my organization".
        click(oof, R.id.ooo_auto_reply_container);
        click(oof, R.id.ooo_reply_to_container);
        AlertDialog replyTo = (AlertDialog) ShadowDialog.getLatestDialog();
        replyTo.getListView().performItemClick(null, 0, 0);
        settle();
        type(oof, R.id.ooo_outside_org_msg_container, "Away until Friday");
        // Start and end are recorded as "date hour" summaries to compare with what a fresh screen
        // shows after reloading from the server.
        String start = summary(oof, R.id.ooo_schedule_start_date_container) + " "
                + summary(oof, R.id.ooo_schedule_start_hour_container);
        end += " " + summary(oof, R.id.ooo_schedule_end_hour_container);

        // Done sends the settings to the server and finishes only once the save succeeds.
        click(oof, R.id.done);
        assertTrue(oof.isFinishing());
        ServerUser.Oof saved = mUser.getOof();
        assertEquals(2, saved.getState());
        assertEquals("Back on Friday", saved.getMessage(0));
        assertTrue(saved.isEnabled(1) && saved.isEnabled(2));
        assertEquals("Away until Friday", saved.getMessage(2));
        // clear() zeroes seconds and milliseconds, so the local 9:30 start prints as an instant
        // ending in ":30:00Z"; the server's form carries milliseconds, hence ":30:00.000Z".
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.MARCH, 10, 9, 30);
        assertEquals(c.toInstant().toString().replace("Z", ".000Z"), saved.getStartTime());

        // A new settings screen and a new out-of-office screen reload from the server and must
        // show the saved values.
        Activity again = tap(open(mAccount), "Out of office");
        assertTrue(box(again, R.id.ooo_enable_container).isChecked());
        assertTrue(box(again, R.id.ooo_enable_schedule_container).isChecked());
        assertTrue(box(again, R.id.ooo_auto_reply_container).isChecked());
        assertEquals(start, summary(again, R.id.ooo_schedule_start_date_container) + " "
                + summary(again, R.id.ooo_schedule_start_hour_container));
        assertEquals(end, summary(again, R.id.ooo_schedule_end_date_container) + " "
                + summary(again, R.id.ooo_schedule_end_hour_container));
        assertEquals("Anyone outside my organization", summary(again,
                R.id.ooo_reply_to_container));
    }

    @Test
    public void failedLoadAndFailedSaveShowTheirErrors() throws Exception {
        // The same user with a wrong password: the server refuses the load, the retrieve error
        // shows, and confirming it closes the screen.
        Activity refused = tap(open(account("alice@example.com", "eas", "wrong")),
                "Out of office");
        assertEquals(mContext.getString(R.string.motorola_ooo_error_retrieving),
                shadowOf((AlertDialog) errorDialog(refused)).getMessage().toString());
        pressPositive(errorDialog(refused));
        assertTrue(refused.isFinishing());

        Activity oof = tap(open(mAccount), "Out of office");
        click(oof, R.id.ooo_enable_container);
        // The server stops before Done, so the save fails; confirming that error keeps the screen
        // open with the edit still ticked.
        mServer.stop();
        click(oof, R.id.done);
        assertEquals(mContext.getString(R.string.motorola_ooo_error_saving),
                shadowOf((AlertDialog) errorDialog(oof)).getMessage().toString());
        pressPositive(errorDialog(oof));
        assertFalse(oof.isFinishing());
        assertTrue(box(oof, R.id.ooo_enable_container).isChecked());
    }

    @Test
    public void clearAddressHistoryEmptiesOnlyThatAccountsHistory() throws Exception {
        // Each account gets one loaded sent message to the same recipient, so the two accounts'
        // histories differ only by owner.
        Account other = account("bob@example.com", "imap", "pw");
        for (Account account : new Account[] { mAccount, other }) {
            Mailbox sent = Mailbox.restoreMailboxOfType(mContext, account.mId,
                    Mailbox.TYPE_SENT);
            // An account without a sent mailbox gets one created here.
            if (sent == null) {
                sent = new Mailbox();
                sent.mAccountKey = account.mId;
                sent.mType = Mailbox.TYPE_SENT;
                sent.save(mContext);
            }
            EmailContent.Message msg = new EmailContent.Message();
            msg.mAccountKey = account.mId;
            msg.mMailboxKey = sent.mId;
            msg.mTo = "Carl <carl@example.com>";
            msg.mTimeStamp = 1000;
            msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            msg.save(mContext);
        }
        assertEquals(List.of("alice@example.com", "bob@example.com"), historyOwners());

        tap(open(mAccount), "Clear address history");
        // Clearing runs in the background; up to 50 settles, about 15 s, wait for its toast.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            settle();
        }
        assertEquals("Address history cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("bob@example.com"), historyOwners());
    }

    /**
     * Sorted by owner address so the comparison lists have a fixed order.
     */
    private List<String> historyOwners() {
        List<String> owners = new ArrayList<>();
        Cursor c = mContext.getContentResolver().query(Uri.parse(
                "content://com.android.email.provider/motorola_address_history"),
                new String[] { "account_email_address" }, null, null, "account_email_address");
        while (c.moveToNext()) {
            owners.add(c.getString(0));
        }
        c.close();
        return owners;
    }

    @Test
    public void vibrationPatternShowsOnlyWithTheDevicesPatternsAndIsRead() throws Exception {
        // With no device patterns registered the row is not offered.
        assertFalse(titles(open(mAccount)).contains("Vibration pattern"));

        long[] shortBuzz = { 0, 100 };
        long[] longBuzz = { 0, 500, 200, 500 };
        // Registers two named patterns, each followed by its timing array.
        VibrationPatternManager.setPatterns(new String[] { "Short", "Long" }, shortBuzz,
                longBuzz);
        Activity settings = open(mAccount);
        // With patterns present the row sits right after Signature, and the default pattern read
        // is the first one.
        assertEquals("Vibration pattern", titles(settings).get(1));
        assertEquals(shortBuzz, EmailVibrationPatternManager.getPattern(mContext));

        tap(settings, "Vibration pattern");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the second entry makes the long pattern the one read back.
        list.getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals(longBuzz, EmailVibrationPatternManager.getPattern(mContext));
    }
}
