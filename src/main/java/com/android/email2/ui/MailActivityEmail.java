/*
 * Opens the mail UI on one account's mailbox. onCreate picks the account that owns a mailbox named
 * in the intent, else the one in EXTRA_ACCOUNT_ID, else the account with the smallest _id; with
 * none at all it starts account setup and finishes. Otherwise showMailbox builds a
 * ConversationCursor for that account and mailbox and wires it, through an AnimatedAdapter, to the
 * list, the sort spinner and the search box. After each data change onAnimationEnd keeps the
 * search header's count and the empty-list text in step with the cursor. A static receiver on the
 * application context runs the auto-sync check on connectivity changes while any account exists.
 */
package com.android.email2.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.activity.ComposeActivityEmail;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.mail.ConversationListContext;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.ArrangedBySettings;
import com.android.mail.providers.UIProvider.SearchFilterSettings;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationViewActivity;
import com.motorola.email.service.AutoSyncUpdaterService;
import com.motorola.email.setup.MotoAccountSetupBasics;
import com.motorola.mail.ui.FolderListActivity;
import com.motorola.mail.ui.SearchFilterView;
import com.motorola.mail.ui.SpinnerOption;

/**
 * The launcher. With no account it hands over to account setup; otherwise it shows, in its content
 * pane, the mailbox that a /view/mailbox intent names, or the Inbox of the account named by
 * EXTRA_ACCOUNT_ID or of the first account: its conversations in the order that the sort spinner
 * picks, a search box whose results get the SearchFilterView header, a context menu to delete a
 * conversation or mark it read or unread (a tap opens it in ConversationViewActivity), and a menu to compose, the account's settings and its
 * folders.
 */
public class MailActivityEmail extends Activity
        implements ConversationListCallbacks, AnimatedAdapter.Listener {
    public static boolean DEBUG = false;
    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";

    /**
     * Shared by every instance: the receiver from setServicesEnabledSync and the context it is
     * registered on. A non-null sReceiverContext means a registration is live.
     */
    private static BroadcastReceiver sConnectivityReceiver;
    private static Context sReceiverContext;

    /** The account shown and its Inbox (-1 until its first sync makes one). */
    protected long mAccountId = -1;
    protected long mInboxId = -1;
    /** The mailbox shown: the Inbox unless the intent names another. */
    protected long mMailboxId = -1;

    /**
     * Created only in showMailbox, so it stays null when onCreate hands over to setup;
     * onCreateOptionsMenu and onDestroy test for that.
     */
    private ConversationCursor mCursor;
    private AnimatedAdapter mAdapter;
    private SearchFilterView mSearchHeader;
    private TextView mEmptyView;
    /**
     * The last query given to search, used in the no-results text.
     */
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the account checks, so the receiver matches whether accounts exist even when
        // this activity goes on to setup.
        setServicesEnabledSync(this);
        long viewId = IntentUtilities.getMailboxIdFromIntent(getIntent());
        // A negative id means the intent names no mailbox. A mailbox that no longer exists also
        // gives null, and the account extra is used instead.
        Mailbox viewed = viewId < 0 ? null : Mailbox.restoreMailboxWithId(this, viewId);
        long accountId = viewed != null ? viewed.mAccountKey
                : getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        Account account = accountId < 0 ? null : Account.restoreAccountWithId(this, accountId);
        if (account == null) {
            // Ordering by "_id" makes the first row the account with the smallest id.
            Long first = Utility.getFirstRowLong(this, Account.CONTENT_URI,
                    EmailContent.ID_PROJECTION, null, null, "_id", 0);
            account = first == null ? null : Account.restoreAccountWithId(this, first);
        }
        // No account anywhere: setup is started and this activity finishes without inflating its
        // layout.
        if (account == null) {
            startActivity(MotoAccountSetupBasics.actionNewAccountIntent(this));
            finish();
            return;
        }
        mAccountId = account.mId;
        mInboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_INBOX);
        mMailboxId = viewed != null ? viewed.mId : mInboxId;
        setContentView(R.layout.mail_activity_email);
        setTitle(account.mDisplayName);
        showMailbox();
    }

    private void showMailbox() {
        // Passing content_pane as the root attaches the inflated list to it, so the findViewById
        // calls below can find its views.
        getLayoutInflater().inflate(R.layout.conversation_list,
                (ViewGroup) findViewById(R.id.content_pane));
        mCursor = new ConversationCursor(this, mAccountId, mMailboxId);
        mAdapter = new AnimatedAdapter(this, mCursor);
        // Each change to the adapter's data runs the same refresh as the end of an animation.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onAnimationEnd(mAdapter);
            }
        });
        ListView list = (ListView) findViewById(R.id.conversation_list);
        list.setAdapter(mAdapter);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        list.setEmptyView(mEmptyView);
        registerForContextMenu(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view carries its Conversation, whose uri opens it in the viewer for this
                // account.
                startActivity(new Intent(MailActivityEmail.this, ConversationViewActivity.class)
                        .setData(((ConversationItemView) view).getConversation().uri)
                        .putExtra(ConversationViewActivity.EXTRA_ACCOUNT_ID, mAccountId));
            }
        });
        mSearchHeader = (SearchFilterView) findViewById(R.id.search_header);

        Spinner sort = (Spinner) findViewById(R.id.sort_spinner);
        ArrayAdapter<SpinnerOption> options = new ArrayAdapter<SpinnerOption>(this,
                android.R.layout.simple_spinner_item);
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner has one entry per ArrangedBySettings value, in the order values() gives.
        for (ArrangedBySettings order : ArrangedBySettings.values()) {
            options.add(new SpinnerOption(this, SpinnerOption.EntryType.ENTRY, order, null));
        }
        sort.setAdapter(options);
        // The spinner starts on the cursor's current order.
        SpinnerOption.setSpinnerOptionValue(sort, mCursor.getOrder());
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrangedBySettings order = (ArrangedBySettings)
                        ((SpinnerOption) parent.getItemAtPosition(position)).value;
                // Spinners also call onItemSelected when they are first laid out. This check
                // ignores a pick of the order already in use, so the cursor is re-sorted only when
                // the order really changes.
                if (order != mCursor.getOrder()) {
                    mCursor.setOrder(order);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((TextView) findViewById(R.id.search_query)).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            android.view.KeyEvent event) {
                        // Any editor action searches with the trimmed text and consumes the event;
                        // "  tax  " searches for "tax".
                        search(v.getText().toString().trim());
                        return true;
                    }
                });
        // The first refresh sets the empty-list text before any data change arrives.
        onAnimationEnd(mAdapter);
    }

    /**
     * Searches the mailbox shown for the query, with the filter last picked, under the search
     * header; an empty query shows its conversations again.
     */
    void search(String query) {
        mQuery = query;
        // The filter is read back from the cursor, so a new query keeps the filter of the previous
        // search.
        SearchFilterSettings filter = mCursor.getSearchFilter();
        mCursor.setSearchParams(filter, query, mMailboxId);
        // The cursor decides whether a search is active after the new parameters are set; the
        // header shows only while one is.
        mSearchHeader.setVisibility(mCursor.isSearch() ? View.VISIBLE : View.GONE);
        if (mCursor.isSearch()) {
            // The header is given the mailbox and query, and this activity serves as both of its
            // listeners.
            mSearchHeader.init(new ConversationListContext(mMailboxId, query), this, this);
            if (!SearchFilterView.isDefaultFilter(filter)) {
                // The header restores the filter of the last search: this click takes up its
                // restore flag, and runs no second search.
                mSearchHeader.onSearchFilterClicked(filter);
            }
        }
        // Refreshes the count and empty text at once, without waiting for the adapter to report
        // new data.
        onAnimationEnd(mAdapter);
    }

    @Override
    public ConversationCursor getConversationListCursor() {
        return mCursor;
    }

    /** The list has its new rows: the search header's count and the empty list's text follow. */
    @Override
    public void onAnimationEnd(AnimatedAdapter adapter) {
        // While searching, the header shows the cursor's row count. An empty list then reads
        // search_no_results formatted with the query, for example "invoice".
        if (mCursor.isSearch()) {
            mSearchHeader.updateSearchResultHeader(mCursor.getCount());
            mEmptyView.setText(getString(R.string.search_no_results, mQuery));
        } else {
            mEmptyView.setText(R.string.no_conversations);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        getMenuInflater().inflate(R.menu.conversation_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu is registered on the list, so its menu info is an
        // AdapterContextMenuInfo whose target view is a ConversationItemView row.
        Conversation conversation = ((ConversationItemView)
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView)
                .getConversation();
        if (item.getItemId() == R.id.delete) {
            getContentResolver().delete(conversation.uri, null, null);
        } else {
            ContentValues values = new ContentValues();
            // Every item other than delete writes the read flag: 1 for mark_read, 0 for any other
            // item.
            values.put("read", item.getItemId() == R.id.mark_read ? 1 : 0);
            getContentResolver().update(conversation.uri, values, null, null);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a cursor (onCreate handed over to setup) no items are shown.
        if (mCursor != null) {
            getMenuInflater().inflate(R.menu.mailbox_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compose) {
            startActivity(new Intent(this, ComposeActivityEmail.class).putExtra("account", mAccountId));
        } else if (item.getItemId() == R.id.account_settings) {
            // Queries the provider's uiaccount row for this account and builds a UI Account from
            // it, whose settingsIntentUri is opened with ACTION_EDIT.
            Cursor c = getContentResolver().query(android.net.Uri.parse(
                    EmailContent.CONTENT_URI + "/uiaccount/" + mAccountId),
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            // The finally block closes the cursor even if building the account or starting the
            // activity throws.
            try {
                c.moveToFirst();
                startActivity(new Intent(Intent.ACTION_EDIT, com.android.mail.providers.Account
                        .builder().buildFrom(c).settingsIntentUri));
            } finally {
                c.close();
            }
        } else if (item.getItemId() == R.id.manage_folders) {
            startActivity(new Intent(this, FolderListActivity.class)
                    .putExtra(FolderListActivity.EXTRA_ACCOUNT_ID, mAccountId));
        } else {
            // Items not handled here go to the base class, which decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The cursor exists only when showMailbox ran.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Starts or stops the app's background work as there are accounts or none: while there are,
     * connectivity changes (network type, roaming) run the auto-sync check.
     */
    public static synchronized void setServicesEnabledSync(Context context) {
        // Registration is tied to the application context, so all activity instances share one
        // receiver instead of each registering its own.
        Context app = context.getApplicationContext();
        // Any account row at all makes hasAccounts true.
        boolean hasAccounts = Utility.getFirstRowLong(app, Account.CONTENT_URI,
                EmailContent.ID_PROJECTION, null, null, null, 0) != null;
        // Registers only when accounts exist and no receiver is live on this context, so repeated
        // calls while accounts exist change nothing.
        if (hasAccounts && sReceiverContext != app) {
            sConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AutoSyncUpdaterService.updateAutoSyncDueToConnectivityChange(context);
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From Android 13 (TIRAMISU) the registration states that other apps may not send to
            // this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(sConnectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(sConnectivityReceiver, filter);
            }
            sReceiverContext = app;
        } else if (!hasAccounts && sReceiverContext == app) {
            app.unregisterReceiver(sConnectivityReceiver);
            sReceiverContext = null;
        }
    }
}
