/*
 * Exercises the email content provider through content URIs under its authority. It covers
 * conversation threading, hidden messages, address history, conversation-wide UI updates and
 * deletes, search filters, and sort orders. setUp saves one account with inbox, sent and trash
 * mailboxes. Helpers build fully loaded messages, save them, and turn query results into
 * comma-joined strings in projection order, so each assertion compares whole rows. conversations()
 * reads each conversation's mailbox, counters, latest message and flags, and conversationKey()
 * reads which conversation a message was threaded into.
 */
package com.motorola.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.motorola.emailcommon.provider.AddressHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotorolaEmailProviderTest {
    /**
     * Prefix for every provider URI in these tests; table names and ids are appended to it.
     */
    private static final String AUTH = "content://" + EmailContent.AUTHORITY + "/";
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Ids of the account and its three mailboxes, recreated in setUp before each test.
     */
    private long mAccount;
    private long mInbox;
    private long mSent;
    private long mTrash;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        Account account = new Account();
        account.mEmailAddress = "me@x.com";
        // save assigns mId, which the mailboxes and messages below use as their account key.
        account.save(mContext);
        mAccount = account.mId;
        mInbox = mailbox(Mailbox.TYPE_INBOX);
        mSent = mailbox(Mailbox.TYPE_SENT);
        mTrash = mailbox(Mailbox.TYPE_TRASH);
    }

    /**
     * Depends on mAccount already being set, so setUp creates the account first.
     */
    private long mailbox(int type) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = mAccount;
        mailbox.mType = type;
        mailbox.save(mContext);
        return mailbox.mId;
    }

    /**
     * Builds a message but does not save it. It is marked fully loaded because unloaded messages
     * are kept out of conversations and counts, as the hidden-message test shows.
     */
    private EmailContent.Message message(long mailbox, String subject, long time) {
        EmailContent.Message msg = new EmailContent.Message();
        msg.mAccountKey = mAccount;
        msg.mMailboxKey = mailbox;
        msg.mSubject = subject;
        msg.mTimeStamp = time;
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        return msg;
    }

    private long save(EmailContent.Message msg) {
        msg.save(mContext);
        return msg.mId;
    }

    /** Rows of a query, each as "col=value" joined by ',' in projection order. */
    private List<String> rows(Uri uri, String[] projection, String selection, String... args) {
        // Empty varargs become null selection args. A null column value is appended as the text
        // "null" by StringBuilder, which is why the bob entry in the address history test reads
        // ",null,".
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(uri, projection, selection, args.length == 0 ? null : args,
                null);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            rows.add(sb.toString());
        }
        c.close();
        return rows;
    }

    private List<String> conversations() {
        return rows(Uri.parse(AUTH + "motorola_conversation"), new String[] { "mailboxKey",
                "displayName", "incomingCount", "outgoingCount", "unreadCount", "messageKey",
                "motorolaFlags" }, null);
    }

    /**
     * Reads the single row for the message and parses its one column as the conversation id.
     */
    private long conversationKey(long messageId) {
        return Long.parseLong(rows(Uri.parse(AUTH + "message/" + messageId),
                new String[] { "motorola_conversationKey" }, null).get(0));
    }

    @Test
    public void threadingFollowsInsertReadMoveAndDelete() {
        EmailContent.Message first = message(mInbox, "Hello", 100);
        first.mSmimeFlags = 3;
        first.mMotorolaFlags = 1;
        long id1 = save(first);
        EmailContent.Message reply = message(mSent, "RE: Hello", 200);
        reply.mFlagRead = true;
        long id2 = save(reply);
        // "RE: Hello" threads with "Hello". The row shows one incoming (inbox), one outgoing
        // (sent), one unread (only the first), and id2 as the latest message because its timestamp
        // of 200 beats 100.
        assertEquals(List.of(mInbox + ",Hello,1,1,1," + id2 + ",0"), conversations());

        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        // Marking the first message read brings unreadCount to 0.
        mResolver.update(Uri.parse(AUTH + "message/" + id1), read, null, null);
        // Deleting the reply removes the only outgoing message, so outgoingCount becomes 0. The
        // expected flags pack smime 3 in the low bits and motorola 1 at bit 24, which gives
        // 16777219.
        mResolver.delete(Uri.parse(AUTH + "message/" + id2), null, null);
        // The latest message falls back to the first, its flags packed as the insert packs them.
        assertEquals(List.of(mInbox + ",Hello,1,0,0," + id1 + "," + (3 | (1 << 24))),
                conversations());

        ContentValues move = new ContentValues();
        move.put("mailboxKey", mTrash);
        // Moving the conversation's only message to trash moves the conversation's mailboxKey with
        // it.
        mResolver.update(Uri.parse(AUTH + "message/" + id1), move, null, null);
        assertEquals(List.of(mTrash + ",Hello,1,0,0," + id1 + "," + (3 | (1 << 24))),
                conversations());
        // Deleting the last message removes the conversation row entirely, so the query comes back
        // empty.
        mResolver.delete(Uri.parse(AUTH + "message/" + id1), null, null);
        assertEquals(List.of(), conversations());

        // Messages without a subject thread together under "".
        long a = save(message(mInbox, null, 1));
        // The display name comes out as an empty string, not null, so it shows as ",," rather than
        // ",null,". Both messages are unread, giving incoming 2 and unread 2, and b is latest with
        // time 2 against 1.
        long b = save(message(mInbox, null, 2));
        assertEquals(List.of(mInbox + ",,2,0,2," + b + ",0"), conversations());
        assertEquals(conversationKey(a), conversationKey(b));
    }

    @Test
    public void hiddenMessagesStayOutOfConversationsAndMailboxCounts() {
        // The subject has a "Fwd:" prefix and two spaces; once the message is shown, its display
        // name is just "Later".
        EmailContent.Message msg = message(mInbox, "Fwd:  Later", 5);
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_UNLOADED;
        long id = save(msg);
        Uri inbox = Uri.parse(AUTH + "mailbox/" + mInbox);
        String[] counts = { "messageCount", "unreadCount" };
        assertEquals(List.of(), conversations());
        // While the message is unloaded, it makes no conversation and adds nothing to the inbox
        // message or unread counts.
        assertEquals(List.of("0,0"), rows(inbox, counts, null));

        ContentValues values = new ContentValues();
        values.put("flagRead", 1);
        // Changing the read flag of an unloaded message leaves the counts untouched.
        mResolver.update(Uri.parse(AUTH + "message/" + id), values, null, null);
        assertEquals(List.of("0,0"), rows(inbox, counts, null));
        values.put("flagRead", 0);
        // Setting read back to 0 and flagLoaded to 1 in one update makes the message count: one
        // message, one unread, and a conversation row.
        values.put("flagLoaded", 1);
        mResolver.update(Uri.parse(AUTH + "message/" + id), values, null, null);
        assertEquals(List.of(mInbox + ",Later,1,0,1," + id + ",0"), conversations());
        assertEquals(List.of("1,1"), rows(inbox, counts, null));

        // Clearing the values matters: otherwise the read and loaded values would be sent again
        // with the deferred key.
        values.clear();
        // A deferred mailbox key hides the message again, taking it out of conversations and
        // bringing the counts back to 0,0.
        values.put("motorola_deferredMailboxKey", mTrash);
        mResolver.update(Uri.parse(AUTH + "message/" + id), values, null, null);
        assertEquals(List.of(), conversations());
        assertEquals(List.of("0,0"), rows(inbox, counts, null));
        // The message was already uncounted, so deleting it leaves the counts at 0,0 and does not
        // push them below zero.
        mResolver.delete(Uri.parse(AUTH + "message/" + id), null, null);
        assertEquals(List.of("0,0"), rows(inbox, counts, null));
    }

    @Test
    public void addressHistoryCountsSentAndReceivedMailAndIsClearedPerAccount() throws Exception {
        // Sent mail adds to the To and Cc counters of each recipient: Ann by To, Bob by Cc.
        EmailContent.Message sent = message(mSent, "Plan", 1000);
        sent.mTo = "Ann <ann@x.com>";
        sent.mCc = "bob@x.com";
        save(sent);
        EmailContent.Message received = message(mInbox, "Re: Plan", 2000);
        received.mFrom = "Ann <ann@x.com>, carl@x.com";
        save(received);
        EmailContent.Message draft = message(mailbox(Mailbox.TYPE_DRAFTS), "Draft", 3000);
        draft.mTo = "dora@x.com";
        save(draft);

        Uri history = Uri.parse(AUTH + "motorola_address_history");
        String[] projection = { "account_email_address", "email", "name", "emails_received",
                "emails_sent_to", "emails_sent_cc_bcc", "last_modified" };
        List<String> entries = rows(history, projection, null);
        // Sorted so the check does not depend on the provider's row order. Ann's last_modified is
        // 2000, the later of her two messages.
        entries.sort(null);
        assertEquals(List.of("me@x.com,ann@x.com,Ann,1,1,0,2000",
                "me@x.com,bob@x.com,null,0,0,1,1000"), entries);
        // A path segment after the table filters the entries, and "b" leaves only bob.
        assertEquals(List.of("bob@x.com"), rows(Uri.parse(AUTH + "motorola_address_history/b"),
                new String[] { "email" }, null));
        // The limit query parameter caps the result at one row.
        assertEquals(1, rows(Uri.parse(AUTH + "motorola_address_history?limit=1"),
                new String[] { "email" }, null).size());

        AddressHistory.clearAddressHistory(mContext, "me@x.com");
        // Waits up to 200 rounds of 10 ms, idling the main looper each round, until the clear has
        // posted its toast. Only then is the table checked.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Address history cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(history, projection, null));
    }

    @Test
    public void uiConvMessageReadsUpdatesUndoesAndDeletesTheConversation() {
        // The first two messages thread together as "Trip"; "Other" forms its own conversation.
        long id1 = save(message(mInbox, "Trip", 10));
        long id2 = save(message(mInbox, "Re: Trip", 20));
        long other = save(message(mInbox, "Other", 30));
        Uri conv = Uri.parse(AUTH + "uiconvmessage/" + conversationKey(id1));
        String[] projection = { "_id", "flagRead" };
        // The uiconvmessage URI lists the conversation's messages, here in id order.
        assertEquals(List.of(id1 + ",0", id2 + ",0"), rows(conv, projection, null));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // One update marks both messages read, yet the call returns 1.
        assertEquals(1, mResolver.update(conv.buildUpon().appendQueryParameter("seq", "7")
                .build(), read, null, null));
        assertEquals(List.of(id1 + ",1", id2 + ",1"), rows(conv, projection, null));
        assertEquals(List.of(other + ",0"), rows(Uri.parse(AUTH + "message/" + other),
                projection, null));
        // The undo URI reverts the last conversation update, setting both messages back to unread.
        mResolver.update(Uri.parse(AUTH + "uiundo"), null, null, null);
        assertEquals(List.of(id1 + ",0", id2 + ",0"), rows(conv, projection, null));

        // A delete moves the conversation to the trash; there it deletes it for good.
        assertEquals(1, mResolver.delete(conv, null, null));
        // After the undo, both messages are unread again, so the trashed conversation shows
        // incoming 2 and unread 2, with id2 as latest.
        assertEquals(List.of(mInbox + ",Other,1,0,1," + other + ",0",
                mTrash + ",Trip,2,0,2," + id2 + ",0"), conversations());
        // The key is read again after the move rather than reusing the earlier URI.
        Uri trashConv = Uri.parse(AUTH + "uiconvmessage/" + conversationKey(id1));
        assertEquals(1, mResolver.delete(trashConv, null, null));
        assertEquals(List.of(mInbox + ",Other,1,0,1," + other + ",0"), conversations());
        // Deleting from trash removes the messages for good and records both ids in the
        // deletedMessage table.
        assertEquals(List.of("" + id1, "" + id2), rows(Uri.parse(AUTH + "deletedMessage"),
                new String[] { "_id" }, null));
        // The conversation is gone, so a second delete affects nothing and returns 0.
        assertEquals(0, mResolver.delete(trashConv, null, null));
    }

    private long searchMessage(String from, String to, String cc, String subject, long time) {
        EmailContent.Message msg = message(mInbox, subject, time);
        msg.mFrom = from;
        msg.mTo = to;
        msg.mCc = cc;
        return save(msg);
    }

    private List<String> search(String query, UIProvider.SearchFilterSettings filter) {
        // The query text, the filter's ordinal, and the mailbox id all go in as query parameters
        // on the mailbox's uimessages URI.
        return rows(Uri.parse(AUTH + "uimessages/" + mInbox).buildUpon()
                .appendQueryParameter("query", query)
                .appendQueryParameter("filter", "" + filter.ordinal())
                .appendQueryParameter("mailbox", "" + mInbox).build(),
                new String[] { "_id" }, null);
    }

    @Test
    public void searchSelectsByEachFilter() {
        long m1 = searchMessage("Alice <alice@x.com>", "bob@x.com", null, "Budget", 1);
        long m2 = searchMessage("carl@x.com", "dave@x.com", "alice@x.com", "Lunch", 2);
        long m3 = searchMessage("bob@x.com", "dave@x.com", null, "alice notes 100%", 3);
        searchMessage("bob@x.com", "dave@x.com", null, "1000 notes", 4);
        // FROM matches only m1's sender. m2 carries alice in Cc and is matched by the TO filter as
        // well as the CC filter.
        assertEquals(List.of("" + m1), search("alice", UIProvider.SearchFilterSettings.FROM));
        assertEquals(List.of("" + m2), search("alice", UIProvider.SearchFilterSettings.TO));
        assertEquals(List.of("" + m2), search("alice", UIProvider.SearchFilterSettings.CC));
        assertEquals(List.of("" + m3), search("alice", UIProvider.SearchFilterSettings.SUBJECT));
        // ALL matches sender, recipients and subject, and returns the newest first: timestamps 3,
        // 2, 1.
        assertEquals(List.of("" + m3, "" + m2, "" + m1),
                search("alice", UIProvider.SearchFilterSettings.ALL));
        // The quoted "100%" is matched literally, so "1000 notes" is left out and only m3 matches.
        assertEquals(List.of("" + m3), search("notes \"100%\"",
                UIProvider.SearchFilterSettings.DEFAULT));
    }

    @Test
    public void eachSortOrderPutsItsMessageAndConversationFirst() {
        long[] ids = new long[6];
        String[] names = { "Aaron", "Zed", "Yan", "Xi", "Wu", "Vo" };
        for (int i = 0; i < 6; i++) {
            // The subjects S0 to S5 all differ, so each message is its own conversation, and its
            // timestamp is i + 1.
            EmailContent.Message msg = message(mInbox, "S" + i, i + 1);
            msg.mDisplayName = names[i];
            msg.mFlagRead = i != 1;
            msg.mFlagFavorite = i == 2;
            msg.mImportance = i == 3 ? 2 : 1;
            msg.mFlagAttachment = i == 4;
            ids[i] = save(msg);
        }
        // Each entry, indexed by an order's ordinal, is the one message built to lead that order.
        // In turn these are the newest (time 6), the sender name that sorts first (Aaron), the
        // only unread, the only favorite, the only importance 2, and the only one with an
        // attachment.
        long[] expected = { ids[5], ids[0], ids[1], ids[2], ids[3], ids[4] };
        for (UIProvider.ArrangedBySettings order : UIProvider.ArrangedBySettings.values()) {
            for (UIProvider.ViewBySettings view : UIProvider.ViewBySettings.values()) {
                boolean messages = view == UIProvider.ViewBySettings.MESSAGES;
                Uri uri = Uri.parse(AUTH + (messages ? "uimessages/" + mInbox
                        : "motorola_conversation")).buildUpon()
                        .appendQueryParameter("order", "" + order.ordinal())
                        .appendQueryParameter("view", "" + view.ordinal()).build();
                // The message view returns message ids, while the conversation view returns each
                // conversation's latest messageKey, so both can be compared with the same ids.
                List<String> first = rows(uri, new String[] { messages ? "_id" : "messageKey" },
                        null);
                assertEquals(order + " " + view, "" + expected[order.ordinal()], first.get(0));
            }
        }
    }

    @Test
    public void conversationRestoresThroughItsUri() {
        long id = save(message(mInbox, "Re: Memo", 42));
        com.motorola.emailcommon.provider.Conversation conversation =
                com.motorola.emailcommon.provider.Conversation.restoreConversationWithId(
                        mContext, conversationKey(id));
        assertNotNull(conversation);
        // The "Re: " prefix is stripped from the restored display name.
        assertEquals("Memo", conversation.mDisplayName);
        assertEquals(id, conversation.mMessageKey);
        // No conversation has id 999, so restoring it gives null.
        assertNull(com.motorola.emailcommon.provider.Conversation.restoreConversationWithId(
                mContext, 999));
    }
}
