/*
 * Robolectric tests that run the app's recipient field and its adapter against an in-memory
 * contacts provider. setUp registers that provider under the contacts authority, then builds an
 * activity, the field and the adapter. One test types addresses and checks which of them become
 * chips and how each is named. The other filters the drop-down for a prefix, picks the suggestion
 * and checks where its chip lands.
 */
package com.motorola.mail.ui.chips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.util.Rfc822Tokenizer;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MotoRecipientChipsTest {
    private MotoBaseRecipientEditTextView mField;
    private MotoBaseRecipientAdapter mAdapter;

    @Before
    public void setUp() {
        // This comes before any text is set, so that every contacts query the field makes, lookups
        // and filters alike, reaches the rows made in Contacts.onCreate.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.setupActivity(Activity.class);
        mField = new MotoBaseRecipientEditTextView(activity, null);
        activity.setContentView(mField);
        mAdapter = new MotoBaseRecipientAdapter(activity);
        mField.setAdapter(mAdapter);
    }

    @Test
    public void typedAddressesBecomeChipsNamedFromContacts() {
        mField.setText("john@example.com; Bob <bob@example.org>, jo");

        DrawableRecipientChip[] chips = chips();
        assertEquals(2, chips.length);
        assertEquals("John Doe", chips[0].getEntry().getDisplayName());
        assertEquals("Bob", chips[1].getEntry().getDisplayName());
        assertEquals(-1, chips[1].getEntry().getContactId());
        String text = mField.getText().toString();
        assertEquals("jo", text.substring(mField.getStart(null)));
        assertEquals(3, Rfc822Tokenizer.tokenize(text).length);
    }

    @Test
    public void aPickedSuggestionBecomesAChipAfterTheLastOne() throws InterruptedException {
        mField.setText("bob@example.org, jo");
        filter("jo");
        // Joan's row has no address, so only John is offered.
        assertEquals(1, mAdapter.getCount());

        mField.onItemClick(null, null, 0, 0);

        DrawableRecipientChip[] chips = chips();
        assertEquals(2, chips.length);
        assertEquals("john@example.com", chips[1].getEntry().getDestination());
        assertEquals(mField.length(), mField.getStart(null));
    }

    private DrawableRecipientChip[] chips() {
        return mField.getText().getSpans(0, mField.length(), DrawableRecipientChip.class);
    }

    private void filter(String text) throws InterruptedException {
        // The filter runs off the main thread and posts its results to the main looper. The
        // listener fires only after publishResults, so the latch falls once the adapter holds the
        // new entries.
        CountDownLatch done = new CountDownLatch(1);
        mAdapter.getFilter().filter(text, count -> done.countDown());
        // This allows up to 500 rounds of 10 ms, about 5 seconds. On timeout the helper simply
        // returns, and the caller's count assertion is what fails.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's contacts provider, as far as e-mail rows: by a filter path or by selection. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with only
            // these rows.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, data1 TEXT,"
                    + " photo_thumb_uri TEXT)");
            mDb.execSQL("INSERT INTO data VALUES (1, 'John Doe', 'john@example.com', NULL),"
                    + " (2, 'Joan Blank', '', NULL), (3, 'Mary Major', 'mary@example.com', NULL)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // A filter URI ends with the typed prefix. For "jo", SQLite's LIKE ignores ASCII case,
            // so it matches John Doe and Joan Blank but not Mary Major.
            if (uri.getPathSegments().contains("filter")) {
                selection = "display_name LIKE ? OR data1 LIKE ?";
                args = new String[] {uri.getLastPathSegment() + "%", uri.getLastPathSegment() + "%"};
            }
            // The limit query parameter becomes the SQL LIMIT, and without it there is no limit.
            // Any other URI, an address lookup included, keeps the caller's selection and args,
            // and with no selection every row comes back.
            return mDb.query("data", projection, selection, args, null, null, sortOrder,
                    uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
