/*
 * Drives MailActivityEmail's conversation list under Robolectric with native graphics, so rows
 * really draw. setUp saves one account with inbox, sent, outbox and trash mailboxes. Helpers save
 * messages, open the activity, and lay the ListView out at 480x2000 so its rows exist as children.
 * Tests read back rows, the sort spinner, drawn icon pixels, the context menu, search with its
 * filter tabs, and menu intents. Provider rows are checked after each action. Every helper idles
 * the main looper first, so posted loads and updates have finished before anything is read.
 */
package com.android.email2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.browse.ConversationItemViewCoordinates;
import com.motorola.mail.ui.FolderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailboxViewTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private long mAccount;
    private long mInbox;
    private long mSent;
    private long mOutbox;

    @Before
    public void setUp() {
        Account account = new Account();
        account.mEmailAddress = account.mDisplayName = "me@x.com";
        account.save(mApp);
        mAccount = account.mId;
        mInbox = mailbox(Mailbox.TYPE_INBOX);
        mSent = mailbox(Mailbox.TYPE_SENT);
        mOutbox = mailbox(Mailbox.TYPE_OUTBOX);
        mailbox(Mailbox.TYPE_TRASH);
    }

    /**
     * Saves an empty mailbox of the given type for the account and returns its id. Messages point
     * at it through mailboxKey.
     */
    private long mailbox(int type) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = mAccount;
        mailbox.mType = type;
        mailbox.save(mApp);
        return mailbox.mId;
    }

    /**
     * Returns an unsaved, read, fully loaded message with From "name <address>", a fixed To, and
     * the snippet "about " plus the subject. Callers adjust fields and save.
     */
    private EmailContent.Message message(long mailbox, String subject, long time, String name,
            String from) {
        EmailContent.Message msg = new EmailContent.Message();
        msg.mAccountKey = mAccount;
        msg.mMailboxKey = mailbox;
        msg.mSubject = subject;
        msg.mTimeStamp = time;
        msg.mDisplayName = name;
        msg.mFrom = name + " <" + from + ">";
        msg.mTo = "Me <me@x.com>";
        msg.mSnippet = "about " + subject;
        msg.mFlagRead = true;
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        return msg;
    }

    /** Lunch: Ann, my reply, Cy (latest, 300); Budget: Bob (200); Zebra: Al (100). */
    private void threeConversations() {
        EmailContent.Message m = message(mInbox, "Lunch", 100, "Ann", "ann@x.com");
        m.mImportance = 0;
        m.save(mApp);
        // The reply is in the sent mailbox and comes from Me. Yet the list shows it in the Lunch
        // conversation, so a conversation can span mailboxes; its participants show as "Cy, Me,
        // Ann (3)", newest first.
        m = message(mSent, "RE: Lunch", 200, "Ann", "me@x.com");
        m.mFrom = "Me <me@x.com>";
        m.mImportance = 0;
        m.save(mApp);
        m = message(mInbox, "RE: Lunch", 300, "Cy", "cy@x.com");
        m.mImportance = 0;
        m.mFlagAttachment = true;
        m.save(mApp);
        // Budget is the only unread message, so mark-read and mark-unread can be told apart from
        // it.
        m = message(mInbox, "Budget", 200, "Bob", "bob@x.com");
        m.mFlagRead = false;
        m.mImportance = 2;
        m.save(mApp);
        m = message(mInbox, "Zebra", 100, "Al", "al@x.com");
        m.mFlagFavorite = true;
        m.mFlagAttachment = true;
        m.save(mApp);
    }

    private MailActivityEmail open(Intent intent) {
        MailActivityEmail activity = Robolectric.buildActivity(MailActivityEmail.class, intent)
                .setup().get();
        // Idling after setup lets the first list query, posted to the main looper, finish.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MailActivityEmail activity) {
        // Nothing is attached to a window here, so the list is measured and laid out by hand. A
        // ListView creates child rows only during layout, and a height of 2000 leaves room for
        // every test's rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.conversation_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row as "participants|subject". */
    private static List<String> rows(MailActivityEmail activity) {
        ListView list = list(activity);
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.participants) + "|" + text(row, R.id.subject));
        }
        return rows;
    }

    /**
     * Keeps what follows the first '|', which works because participant names here contain no '|'.
     */
    private static List<String> subjects(MailActivityEmail activity) {
        ArrayList<String> subjects = new ArrayList<String>();
        for (String row : rows(activity)) {
            subjects.add(row.substring(row.indexOf('|') + 1));
        }
        return subjects;
    }

    @Test
    public void conversationsShowThreadedWithTheirParticipantsInEachSortOrder() {
        threeConversations();
        MailActivityEmail activity = open(new Intent());
        // Date order puts Lunch first (latest message at 300), then Budget (200), then Zebra
        // (100). The thread shows the subject without "RE: " and takes its snippet from its newest
        // message.
        assertEquals(List.of("Cy, Me, Ann (3)|Lunch", "Bob|Budget", "Al|Zebra"), rows(activity));
        assertEquals("about RE: Lunch", text(list(activity).getChildAt(0), R.id.snippet));

        Spinner sort = activity.findViewById(R.id.sort_spinner);
        assertEquals("Sort by date", sort.getSelectedItem().toString());
        // orders[i] is the expected subject order for spinner item i. Item 0 is "Sort by date".
        String[][] orders = { { "Lunch", "Budget", "Zebra" }, { "Zebra", "Budget", "Lunch" },
                { "Budget", "Lunch", "Zebra" }, { "Zebra", "Lunch", "Budget" },
                { "Budget", "Zebra", "Lunch" }, { "Lunch", "Zebra", "Budget" } };
        // The loop runs from the last item down so that every setSelection changes the selection;
        // starting at item 0, which is already selected, would not fire a reload. The selected
        // item's text is used as the failure message.
        for (int i = orders.length - 1; i >= 0; i--) {
            sort.setSelection(i);
            assertEquals(sort.getSelectedItem().toString(), List.of(orders[i]),
                    subjects(activity));
        }
    }

    private static int pixel(View row, float x, float y) {
        // Draws the laid-out row into a bitmap and samples 4 px right of and below the given
        // point, inside the icon instead of on its edge. The row must have a nonzero size first.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x + 4, (int) y + 4);
    }

    @Test
    public void rowsDrawTheSendErrorSmimeAndImportanceIconsOfTheirFlags() {
        EmailContent.Message m = message(mOutbox, "Failed", 300, "Me", "me@x.com");
        m.mMotorolaFlags = 2;
        m.save(mApp);
        m = message(mOutbox, "Secret", 200, "Me", "me@x.com");
        m.mSmimeFlags = 0x4 | 0x8;
        m.mImportance = 2;
        m.save(mApp);
        m = message(mOutbox, "Signed", 100, "Me", "me@x.com");
        m.mSmimeFlags = 0x4;
        m.mImportance = 0;
        m.save(mApp);
        // The notification of a send error opens the outbox.
        Uri.Builder outbox = IntentUtilities.createActivityIntentUrlBuilder("/view/mailbox");
        IntentUtilities.setMailboxId(outbox, mOutbox);
        Intent view = new Intent(Intent.ACTION_VIEW, outbox.build());
        // resolveActivity checks that the manifest sends a mailbox view URI to MailActivityEmail.
        assertEquals(MailActivityEmail.class.getName(), mApp.getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        MailActivityEmail activity = open(view);
        assertEquals(List.of("Failed", "Secret", "Signed"), subjects(activity));

        ListView list = list(activity);
        // The coordinates get 24 dp and 8 dp scaled by the display density and cut to int, so the
        // sample points follow the device scale.
        float density = activity.getResources().getDisplayMetrics().density;
        int red = Color.rgb(211, 47, 47);
        // Each row expects one colour per icon slot, or TRANSPARENT where that slot is empty. Only
        // "Failed" shows the error colour. "Secret" and "Signed" differ in both the S/MIME and
        // importance colours, in line with their different flags.
        int[][] expected = { // send error, S/MIME, importance
                { red, Color.TRANSPARENT, Color.TRANSPARENT },
                { Color.TRANSPARENT, Color.rgb(0, 121, 107), Color.rgb(245, 124, 0) },
                { Color.TRANSPARENT, Color.rgb(123, 31, 162), Color.rgb(30, 136, 229) } };
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            ConversationItemViewCoordinates at = new ConversationItemViewCoordinates(
                    row.getWidth(), row.getHeight(), (int) (24 * density), (int) (8 * density));
            // The send-error icon is sampled at the checkmark position.
            assertEquals(i + " error", expected[i][0], pixel(row, at.checkmarkX, at.checkmarkY));
            assertEquals(i + " smime", expected[i][1], pixel(row, at.smimeX, at.smimeY));
            assertEquals(i + " importance", expected[i][2],
                    pixel(row, at.importanceX, at.importanceY));
        }
    }

    /** Chooses item (0 delete, 1 mark read, 2 mark unread) of a row's context menu. */
    private static void contextMenu(MailActivityEmail activity, int row, int item) {
        ListView list = list(activity);
        // showContextMenuForChild must return true. The menu then appears as an AlertDialog, and
        // clicking position item picks the entry; idling lets the update and reload run.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** flagRead of each message of the account's mailbox, by subject: "subject=read". */
    private List<String> messages(long mailbox) {
        ArrayList<String> rows = new ArrayList<String>();
        // Ordering by _id returns messages in insertion order, so the expected lists are stable.
        Cursor c = mApp.getContentResolver().query(Uri.parse(EmailContent.CONTENT_URI
                + "/message"), new String[] { "subject", "flagRead" }, "mailboxKey=?",
                new String[] { Long.toString(mailbox) }, "_id");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "=" + c.getInt(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void aConversationIsMarkedUnreadOrReadAndDeletedWithAllItsMessages() {
        threeConversations();
        MailActivityEmail activity = open(new Intent());
        // Marking the Lunch row unread clears flagRead on all three of its messages, including the
        // reply in sent. Zebra, in another conversation, stays read.
        contextMenu(activity, 0, 2);
        assertEquals(List.of("Lunch=0", "RE: Lunch=0", "Budget=0", "Zebra=1"), messages(mInbox));
        assertEquals(List.of("RE: Lunch=0"), messages(mSent));
        contextMenu(activity, 0, 1);
        assertEquals(List.of("Lunch=1", "RE: Lunch=1", "Budget=0", "Zebra=1"), messages(mInbox));

        // Deleting the conversation removes both inbox messages and the sent reply, and the list
        // drops to two rows.
        contextMenu(activity, 0, 0);
        assertEquals(List.of("Budget=0", "Zebra=1"), messages(mInbox));
        assertEquals(List.of(), messages(mSent));
        assertEquals(List.of("Budget", "Zebra"), subjects(activity));
    }

    private static void search(MailActivityEmail activity, String query) {
        TextView box = activity.findViewById(R.id.search_query);
        box.setText(query);
        // Sending the search IME action on the box starts the search, just as the keyboard's
        // search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String header(MailActivityEmail activity) {
        return text(activity.findViewById(R.id.search_header), R.id.search_status_text_view)
                + " " + text(activity.findViewById(R.id.search_header),
                        R.id.search_result_count_view);
    }

    private static void tab(MailActivityEmail activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSearchShowsItsCountUnderTheHeaderAndEachFilterTabNarrowsIt() {
        // For "ann": Lunch matches by sender, RE: Lunch by its To "Ann", and "Ann's budget" by
        // subject. Zebra matches nothing, so 3 results show, newest first (300, 200, 100).
        message(mInbox, "Lunch", 100, "Ann", "ann@x.com").save(mApp);
        EmailContent.Message m = message(mInbox, "RE: Lunch", 200, "Cy", "cy@x.com");
        m.mTo = "Ann <ann@x.com>";
        m.save(mApp);
        message(mInbox, "Ann's budget", 300, "Bob", "bob@x.com").save(mApp);
        message(mInbox, "Zebra", 400, "Al", "al@x.com").save(mApp);
        MailActivityEmail activity = open(new Intent());
        assertEquals(View.GONE, activity.findViewById(R.id.search_header).getVisibility());

        search(activity, "ann");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_header).getVisibility());
        assertEquals("Results for \"ann\" 3 found", header(activity));
        assertEquals(List.of("Ann's budget", "RE: Lunch", "Lunch"), subjects(activity));
        // The divider under a tab marks the selected filter. Choosing From hides the All divider
        // and shows the From one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.all_divider).getVisibility());
        tab(activity, R.id.from);
        assertEquals(List.of("Lunch"), subjects(activity));
        assertEquals("Results for \"ann\" 1 found", header(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.all_divider).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.from_divider).getVisibility());
        tab(activity, R.id.to);
        assertEquals(List.of("RE: Lunch"), subjects(activity));
        tab(activity, R.id.subject);
        assertEquals(List.of("Ann's budget"), subjects(activity));

        // A new search keeps the filter tab; the next tab tapped runs at once.
        search(activity, "lunch");
        // With the Subject tab still selected, "lunch" matches both Lunch subjects, and switching
        // to From gives none, since no sender contains it.
        assertEquals(List.of("RE: Lunch", "Lunch"), subjects(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subject_divider).getVisibility());
        tab(activity, R.id.from);
        assertEquals(List.of(), subjects(activity));
        tab(activity, R.id.all);
        assertEquals("Results for \"lunch\" 2 found", header(activity));
    }

    @Test
    public void anEmptySearchSaysSoAndClearingItShowsTheConversationsAgain() {
        threeConversations();
        MailActivityEmail activity = open(new Intent());
        search(activity, "nothing");
        assertEquals(List.of(), subjects(activity));
        assertEquals("Results for \"nothing\" 0 found", header(activity));
        // A search with no hits shows the empty view with the query in its text, instead of a
        // blank list.
        TextView empty = activity.findViewById(R.id.empty_view);
        assertTrue(empty.isShown());
        assertEquals("No messages match \"nothing\"", empty.getText().toString());

        // An empty query ends the search: the header hides and the three conversations return in
        // date order.
        search(activity, "");
        assertEquals(View.GONE, activity.findViewById(R.id.search_header).getVisibility());
        assertEquals(List.of("Lunch", "Budget", "Zebra"), subjects(activity));
    }

    @Test
    public void theMenuOpensComposeTheAccountSettingsAndTheFolders() {
        MailActivityEmail activity = open(new Intent());
        // With no messages, the empty view shows "No conversations".
        assertEquals("No conversations",
                ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.compose);
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.email.activity.ComposeActivityEmail",
                compose.getComponent().getClassName());
        // Compose is started with the current account id in the "account" extra.
        assertEquals(mAccount, compose.getLongExtra("account", -1));
        shadowOf(activity).clickMenuItem(R.id.account_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Account settings opens as ACTION_EDIT on the provider's uiaccountsettings URI for this
        // account.
        assertEquals(Intent.ACTION_EDIT, settings.getAction());
        assertEquals(EmailContent.CONTENT_URI + "/uiaccountsettings/" + mAccount,
                settings.getData().toString());
        shadowOf(activity).clickMenuItem(R.id.manage_folders);
        Intent folders = shadowOf(activity).getNextStartedActivity();
        // Manage folders starts FolderListActivity with the account id in EXTRA_ACCOUNT_ID.
        assertEquals(FolderListActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(mAccount, folders.getLongExtra(FolderListActivity.EXTRA_ACCOUNT_ID, -1));
    }
}
