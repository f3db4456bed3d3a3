/*
 * Shows the folders of one account, or the subfolders of one parent folder, so the user can manage
 * them, and for a parent folder also shows and edits its sync settings. The factories put the
 * account and optional parent into the arguments. onCreateView restores the fields from those
 * arguments or from saved state, and for a parent folder builds three header rows.
 * onActivityCreated starts the folder list loader, whose cursor the adapter filters into the list.
 * A separate mailbox loader reads the mailbox row and the policy lookback limit to fill the sync
 * rows; the user's choices live in fields and saved state and are written to the provider in
 * onDestroyView. Menu items open dialogs whose callbacks start a FolderOperationTask, which shows
 * a progress dialog, calls the service proxy and reports the result in a toast.
 */
package com.motorola.mail.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.R;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.utility.UnifiedEmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.FolderItemView;
import com.android.mail.utils.LogUtils;
import com.motorola.exchange.service.MotoExchangeServiceProxy;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Fragment that provides a view of the folder tree for a specific account.
 */
public class FolderListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<ObjectCursor<Folder>>,
        EditDialogFragment.OnEditTextComplete,
        ProgressDialogFragment.OnProgressDialogListener,
        ConfirmDialogFragment.OnConfirmedListener, ListDialogFragment.OnDialogListItemClickListener {

    /**
     * These keys are shared by the factory arguments and onSaveInstanceState, so
     * setInstanceFromBundle reads either bundle the same way.
     */
    private static final String ARG_CURRENT_ACCOUNT = "arg-current-account";
    private static final String ARG_PARENT_FOLDER = "arg-parent-folder";
    private static final String LOG_TAG = FolderListFragment.class.getSimpleName();

    /**
     * Ids handled by this fragment's own LoaderCallbacks; onCreateLoader and onLoadFinished branch
     * on them.
     */
    private static final int FOLDER_LIST_LOADER_ID = 0;
    private static final int CURRENT_FOLDER_LOADER_ID = 1;

    /**
     * Keys for the mailbox and the user's sync choices. They appear only in saved state, and only
     * when a mailbox had been loaded.
     */
    private static final String BUNDLE_MAILBOX = "flf-mail-box";
    private static final String BUNDLE_SYNC_WINDOW_INDEX = "flf-syncWindow";
    private static final String BUNDLE_SYNC_ENABLED_VALUE = "flf-syncEnabled";
    private static final String BUNDLE_MAX_LOOKBACK = "flf-maxLookback";

    /**
     * The mailbox loader runs with its own anonymous callbacks under this id, kept distinct from
     * the two folder loader ids in the same LoaderManager.
     */
    private static final int CURRENT_MAILBOX_LOADER_ID = 2;

    /**
     * The current account for which we are viewing folders.
     */
    private Account mCurrentAccount;
    /**
     * The parent folder (of the listed subfolders).
     */
    private Folder mParentFolder;
    /**
     * Parent mailbox.
     */
    private Mailbox mMailbox;
    /**
     * The Max lookback setting for this.
     */
    private int mMaxLookback;
    /**
     * Whether sync is enabled for this mailbox.
     */
    private boolean mSyncEnabled;
    /**
     * The lookback (sync window) index this folder.
     */
    private int mLookbackIndex;
    /**
     * Entries and values for the list dialog.
     */
    private CharSequence[] mSyncWindowEntries;
    /**
     * Entries and values for the list dialog.
     */
    private CharSequence[] mSyncWindowValues;
    /**
     * Checkbox preference view for sync settings.
     */
    private FolderSyncOptionsView mSyncEnabledPrefView;
    /**
     * Sync lookback preference view for sync settings.
     */
    private FolderSyncOptionsView mSyncLookbackPrefView;
    /**
     * Subfolders header.
     */
    private TextView mSubfoldersHeader;

    /**
     * The Adapter which binds folders to views.
     */
    private FolderListAdapter mFolderAdapter;

    /**
     * Holds the parent folder URI string, or the account folder list URI string at top level.
     * Dialogs receive it as their tag so results come back here, dialog tags are built from it,
     * and a delete pops the back stack by this name.
     */
    private String mFragmentTag;
    /**
     * The last started folder operation, kept so a cancel from the progress dialog can reach it;
     * each new operation replaces it.
     */
    private FolderOperationTask mFolderOpTask;

    /**
     * A null parentFolder gives the same arguments as ofTopLevelTree.
     */
    public static FolderListFragment ofTree(final Account account,
            final Folder parentFolder) {
        final FolderListFragment flf = new FolderListFragment();
        flf.setArguments(getBundleFromArgs(account, parentFolder));
        return flf;
    }

    /**
     * Creates a Fragment to display the top level folder list
     * tree for the given account.
     *
     * @param account
     *            the account to display folders for
     */
    public static FolderListFragment ofTopLevelTree(final Account account) {
        final FolderListFragment flf = new FolderListFragment();
        flf.setArguments(getBundleFromArgs(account, null));
        return flf;
    }

    private static Bundle getBundleFromArgs(final Account account,
            final Folder parentFolder) {
        // The capacity is only a sizing hint; at most two entries are put.
        final Bundle b = new Bundle(3);
        b.putParcelable(ARG_CURRENT_ACCOUNT, account);
        // When omitted, getParcelable returns null later and the fragment treats itself as the
        // top-level list.
        if (parentFolder != null) {
            b.putParcelable(ARG_PARENT_FOLDER, parentFolder);
        }

        return b;
    }

    /**
     * Initializes the object from the given bundle.
     *
     * @param b
     */
    private void setInstanceFromBundle(final Bundle b) {
        // A null bundle leaves every field at its default.
        if (b != null) {
            mCurrentAccount = b.getParcelable(ARG_CURRENT_ACCOUNT);
            mParentFolder = b.getParcelable(ARG_PARENT_FOLDER);

            // Fresh arguments lack these keys, so mMailbox is null, the ints are 0 and
            // mSyncEnabled is false until a mailbox is loaded.
            mMailbox = b.getParcelable(BUNDLE_MAILBOX);
            mMaxLookback = b.getInt(BUNDLE_MAX_LOOKBACK);
            mSyncEnabled = b.getBoolean(BUNDLE_SYNC_ENABLED_VALUE);
            mLookbackIndex = b.getInt(BUNDLE_SYNC_WINDOW_INDEX);
            // For example, a subfolder fragment takes its parent's folder URI string as its tag,
            // the same string onListItemClick used as its back-stack name.
            mFragmentTag = mParentFolder != null ? mParentFolder.folderUri
                    .toString() : mCurrentAccount.folderListUri.toString();
            // The mailbox is fetched only for a subfolder view with no restored mailbox.
            // Destroying first drops any earlier loader under this id, so onCreateLoader runs
            // again with the current parent id.
            if (mParentFolder != null && mMailbox == null) {
                final LoaderManager lm = getLoaderManager();
                lm.destroyLoader(CURRENT_MAILBOX_LOADER_ID);
                lm.restartLoader(CURRENT_MAILBOX_LOADER_ID, Bundle.EMPTY,
                        new LoaderManager.LoaderCallbacks<MailboxLoader.Data>() {
                            /*
                             * (non-Javadoc)
                             * @see android.app.LoaderManager.LoaderCallbacks#
                             * onCreateLoader (int, android.os.Bundle)
                             */
                            @Override
                            public Loader<MailboxLoader.Data> onCreateLoader(
                                    final int id, final Bundle args) {
                                // The loader captures the parent folder id when it is created.
                                return new MailboxLoader(getActivity(),
                                        mParentFolder.id);
                            }

                            /*
                             * (non-Javadoc)
                             * @see
                             * android.app.LoaderManager.LoaderCallbacks#onLoadFinished
                             * (android.content.Loader, java.lang.Object)
                             */
                            @Override
                            public void onLoadFinished(
                                    final Loader<MailboxLoader.Data> loader,
                                    final MailboxLoader.Data data) {
                                // loadInBackground always returns a Data object, but its mailbox
                                // may be null, in which case setupFolderOptions leaves the rows
                                // unset.
                                if (data != null) {
                                    mMailbox = data.mailbox;
                                    mMaxLookback = data.maxLookback;
                                    // false makes the checkbox and lookback index come from the
                                    // loaded mailbox rather than from restored fields.
                                    setupFolderOptions(false);
                                    showFolderOptions();
                                }
                            }

                            /*
                             * (non-Javadoc)
                             * @see
                             * android.app.LoaderManager.LoaderCallbacks#onLoaderReset
                             * (android.content.Loader)
                             */
                            @Override
                            public void onLoaderReset(
                                    final Loader<MailboxLoader.Data> loader) {
                                /* safely ignored */
                            }
                        });
            }
        }
    }

    /**
     * Setup the folder options
     */
    private void setupFolderOptions(final boolean restoreSettings) {
        // Without a mailbox nothing is known to display, so the option views are left as they are.
        if (mMailbox != null) {
            final Resources resources = getResources();
            final CharSequence[] originalWindowEntries = resources
                    .getTextArray(R.array.account_settings_mail_window_entries_with_default);
            final CharSequence[] originalWindowValues = resources
                    .getTextArray(R.array.account_settings_mail_window_values_with_default);
            // A positive mMaxLookback below N - 1 truncates the choices. For example, with N = 7
            // and mMaxLookback = 3, n = 4 and only the first four entries and values are offered;
            // 0, the loader's default when no policy exists, keeps the full list.
            final int N = originalWindowEntries.length;
            if (mMaxLookback > 0 && mMaxLookback < (N - 1)) {
                // If policy limits the lookback, offer only the options up to that limit
                final int n = 1 + mMaxLookback;
                mSyncWindowEntries = Arrays.copyOf(originalWindowEntries, n);
                mSyncWindowValues = Arrays.copyOf(originalWindowValues, n);
            } else {
                mSyncWindowEntries = originalWindowEntries;
                mSyncWindowValues = originalWindowValues;
            }
            if (!restoreSettings) {
                // Any nonzero sync interval counts as enabled.
                mSyncEnabled = mMailbox.mSyncInterval != 0;
                // The lookback is matched by its string form; a value missing from the list gives
                // a negative index, which is reset to 0 below.
                mLookbackIndex = getIndex(mSyncWindowValues,
                        String.valueOf(mMailbox.mSyncLookback));
            }
            // On the restore path this shows the restored choice rather than the stored one.
            mSyncEnabledPrefView.setChecked(mSyncEnabled);
            // This also catches a restored index that no longer fits, for example index 5 when the
            // list was truncated to four entries, which becomes 0.
            if (mLookbackIndex < 0 || mLookbackIndex >= (mSyncWindowValues.length)) {
                mLookbackIndex = 0;
            }
            mSyncLookbackPrefView.setSummary(mSyncWindowEntries[mLookbackIndex]);
        }
    }

    /**
     * Show the folder options and the subfolders header
     */
    private void showFolderOptions() {
        // The header order matters: onListItemClick expects position 0 to be the sync checkbox, 1
        // the lookback row and 2 the subfolders header. Removing and re-adding keeps this order
        // and prevents duplicates when the method runs again after the mailbox loads.
        final ListView list = getListView();
        boolean subfolderHeaderRemoved = false;
        // Removal is attempted only when headers exist; the subfolders header is re-added only if
        // it was present, since onLoadFinished adds it only when folders exist.
        if (list.getHeaderViewsCount() > 0) {
            list.removeHeaderView(mSyncEnabledPrefView);
            list.removeHeaderView(mSyncLookbackPrefView);
            subfolderHeaderRemoved = list
                    .removeHeaderView(mSubfoldersHeader);
        }
        list.addHeaderView(mSyncEnabledPrefView);
        list.addHeaderView(mSyncLookbackPrefView);
        if (subfolderHeaderRemoved) {
            // Added as not selectable, so taps on the heading do nothing.
            list.addHeaderView(mSubfoldersHeader, null, false);
        }
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        final ActionBar actionBar = getActivity().getActionBar();
        // A subfolder view is titled with the folder name, which a successful rename updates.
        if (mParentFolder != null) {
            actionBar.setTitle(mParentFolder
                    .name);
        } else {
            actionBar.setTitle(R.string.title_activity_manage_folders);
        }

    }

    /**
     * Call on the fragment to save its state to the bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The same keys as the arguments are used, so setInstanceFromBundle reads either bundle.
        outState.putParcelable(ARG_CURRENT_ACCOUNT, mCurrentAccount);
        if (mParentFolder != null) {
            outState.putParcelable(ARG_PARENT_FOLDER, mParentFolder);
        }
        // Without a mailbox none of these are written; after recreation the mailbox loader fetches
        // the row again.
        if (mMailbox != null) {
            outState.putParcelable(BUNDLE_MAILBOX, mMailbox);
            outState.putInt(BUNDLE_MAX_LOOKBACK, mMaxLookback);
            outState.putBoolean(BUNDLE_SYNC_ENABLED_VALUE, mSyncEnabled);
            outState.putInt(BUNDLE_SYNC_WINDOW_INDEX, mLookbackIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedState) {
        final View rootView = super.onCreateView(inflater, container, savedState);
        // Saved state is preferred because it carries the latest parent folder and the unsaved
        // sync choices; the arguments hold only the values the fragment was created with.
        if (savedState == null) {
            setInstanceFromBundle(getArguments());
        } else {
            setInstanceFromBundle(savedState);
        }
        // The header views exist only for a subfolder view; at top level they stay null, which is
        // why later code checks mParentFolder or mSubfoldersHeader first.
        if (mParentFolder != null) {
            final LayoutInflater folderPrefInflater = LayoutInflater.from(getActivity());
            // sync enabled preference view
            mSyncEnabledPrefView = (FolderSyncOptionsView) folderPrefInflater.inflate(
                    R.layout.folder_sync_options, null);
            // The initial check state comes from a restored mailbox if one exists;
            // setupFolderOptions sets it again once options are set up.
            mSyncEnabledPrefView.showCheckbox(true, mMailbox != null ?
                    mMailbox.mSyncInterval != 0 : false);
            mSyncEnabledPrefView.setTitle(R.string.mailbox_settings_sync_enabled_label);
            mSyncEnabledPrefView.setSummary(R.string.mailbox_settings_sync_enabled_summary);
            // sync lookback preference view
            mSyncLookbackPrefView = (FolderSyncOptionsView) folderPrefInflater.inflate(
                    R.layout.folder_sync_options, null);
            mSyncLookbackPrefView
                    .setTitle(R.string.mailbox_settings_mailbox_sync_window_label);
            // subfolders header view
            mSubfoldersHeader = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.folder_list_header, null).findViewById(R.id.header_text);
            mSubfoldersHeader.setText(R.string.subfolders_header);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);

        /* Create the list adapter and set it */
        mFolderAdapter = new FolderListAdapter(getActivity());
        /* Fire off the loader */
        final LoaderManager lm = getLoaderManager();
        // Destroying before restarting forces a fresh query whose results go to this instance's
        // callbacks.
        lm.destroyLoader(FOLDER_LIST_LOADER_ID);
        lm.restartLoader(FOLDER_LIST_LOADER_ID, Bundle.EMPTY, this);
        // A restored mailbox means the user's restored choices (true) are shown instead of reading
        // the stored ones again.
        if (mMailbox != null) {
            setupFolderOptions(true);
            showFolderOptions();
        }
        setListAdapter(mFolderAdapter);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem expects the add item to be in the menu already; only its title is changed here.
        if (mParentFolder == null) {
            menu.findItem(R.id.action_add_folder).setTitle(R.string.action_add_folder);
        } else {
            menu.findItem(R.id.action_add_folder).setTitle(R.string.action_add_subfolder);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete and rename act on the displayed parent folder, so they appear only for a
        // subfolder view that is neither inbox nor trash.
        if (mParentFolder != null && !mParentFolder.isInbox() && !mParentFolder.isTrash()) {
            menu.findItem(R.id.action_delete_folder).setVisible(true);
            menu.findItem(R.id.action_rename_folder).setVisible(true);
        } else {
            menu.findItem(R.id.action_delete_folder).setVisible(false);
            menu.findItem(R.id.action_rename_folder).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        final boolean handled;
        // The dialog carries the op code and mFragmentTag, so its result returns through
        // onEditTextComplete with this id.
        if (menuItemId == R.id.action_add_folder) {
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final EditDialogFragment f = EditDialogFragment.getNewInstance(
                    getString(R.string.folder_name_title), null, null,
                    R.id.action_add_folder, mFragmentTag);
            // The dialog's fragment tag is this fragment's tag plus a fixed suffix, separate per
            // dialog kind.
            ft.add(f, mFragmentTag + "-2131559010");
            ft.commit();
            handled = true;
        } else if (menuItemId == R.id.action_delete_folder) {
            // The result arrives in onConfirmed, which deletes only on a positive answer.
            final ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder(
                    mFragmentTag);
            builder.setOpCode(R.id.action_delete_folder);
            builder.setTitle(getString(R.string.action_delete_folder));
            builder.setMessage(getString(R.string.remove_folder_confirmation));

            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(builder.build(), mFragmentTag + "-2131559009");
            ft.commit();
            handled = true;
        } else if (menuItemId == R.id.action_rename_folder) {
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The edit field is prefilled with the current folder name.
            final EditDialogFragment f = EditDialogFragment.getNewInstance(
                    getString(R.string.folder_name_title), null,
                    mParentFolder != null ? mParentFolder.name : null,
                    R.id.action_rename_folder, mFragmentTag);
            ft.add(f, mFragmentTag + "-2131559008");
            ft.commit();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        // Positions count header rows. With a parent, 0 toggles sync, 1 opens the lookback
        // choices, 2 is the heading, and folders start at 3, so position 5 maps to adapter item 2.
        // At top level there are no headers and positions match adapter indices.
        int pos = position;
        /* Check if this is one of the menu options */
        if (mParentFolder != null) {
            // Tapping the first row toggles the checkbox and the value that saved state keeps.
            // The value is written to the database in onDestroyView.
            if (pos == 0) {
                // syncEnabledOptionsView
                mSyncEnabled = !mSyncEnabledPrefView.isChecked();
                mSyncEnabledPrefView.setChecked(mSyncEnabled);
                return;
            } else if (pos == 1) {
                // syncLookbackOptionsView
                final ListDialogFragment.Builder builder = new ListDialogFragment.Builder(
                        mFragmentTag, mSyncWindowEntries, mLookbackIndex)
                        .setTitle(
                                getString(R.string.mailbox_settings_mailbox_sync_window_label))
                        .setDialogId(R.string.mailbox_settings_mailbox_sync_window_label);
                final FragmentManager fm = getFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                ft.add(builder.build(), mFragmentTag + "-2131755493");
                ft.commit();
                return;
            } else if (pos == 2) {
                // subfolder heading view
                return;
            }
            // Shifts past the three header rows.
            pos -= 3;
        }
        /* Get the folder and launch a new fragment */
        if (mFolderAdapter != null && pos >= 0) {
            final Folder result = mFolderAdapter.getItem(pos);
            final Fragment frag = ofTree(mCurrentAccount, result);
            final FragmentManager fragManager = getFragmentManager();
            final FragmentTransaction ft = fragManager.beginTransaction();
            // The child fragment replaces the pane, and its folder URI string is both its tag and
            // its back-stack name. This equals the child's own mFragmentTag, so a delete in the
            // child can pop back to before it.
            ft.replace(R.id.content_pane, frag, result.folderUri.toString());
            ft.addToBackStack(result.folderUri.toString());
            ft.commit();
        }
    }

    /**
     * Saves the mailbox settings unless the activity is being recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // During a configuration change the choices travel in saved state to the new instance, so
        // the write is skipped; otherwise changed settings are stored.
        if (!getActivity().isChangingConfigurations() && mMailbox != null) {
            saveToDatabase();
        }
    }

    /**
     * Save the mailbox if necessary
     */
    private void saveToDatabase() {
        // The checkbox is mapped to an interval of 1 when checked and 0 otherwise.
        final int syncInterval = mSyncEnabledPrefView.isChecked() ? 1 : 0;
        final int syncLookback = mLookbackIndex;
        // Each value is compared with the loaded mailbox; only changed columns are written, and
        // with no change no task is started.
        final boolean intervalChanged = (syncInterval != mMailbox.mSyncInterval);
        final boolean lookbackChanged = (syncLookback != mMailbox.mSyncLookback);
        if (intervalChanged || lookbackChanged) {
            LogUtils.i(Logging.LOG_TAG, "Saving mailbox settings...");
            // The id and application context are captured into finals, so the background work
            // needs neither the fragment nor its mailbox field.
            final long id = mMailbox.mId;
            final Context context = getActivity().getApplicationContext();
            new UnifiedEmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    // Holds at most the two changed columns.
                    final ContentValues cv = new ContentValues(2);
                    if (intervalChanged) {
                        cv.put("syncInterval", syncInterval);
                    }
                    if (lookbackChanged) {
                        cv.put("syncLookback", syncLookback);
                    }
                    // Updates the single mailbox row addressed by its id.
                    final Uri uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, id);
                    context.getContentResolver().update(uri, cv, null, null);
                    LogUtils.i(Logging.LOG_TAG, "Saved: " + uri);
                    return null;
                }

                @Override
                protected void onSuccess(final Void result) {
                }
            }.executeSerial((Void[]) null);
        }
    }

    /**
     * Get index of value within a sequence of values. Note that for performance
     * reasons, assumes values are in binary order which they should be for
     * Preferences
     *
     * @param values Sequence to search for value
     * @param value The value to find
     * @return Index of value within values or a negative number if not found
     */
    private int getIndex(final CharSequence[] values, final CharSequence value) {
        // Compares character by character and then by length, so "10" sorts before "2" because '1'
        // is less than '2'. Binary search needs values already sorted in this order; otherwise the
        // result cannot be relied on.
        return Arrays.binarySearch(values, value, new Comparator<CharSequence>() {
            @Override
            public int compare(final CharSequence s1, final CharSequence s2) {
                final int s1length = s1.length();
                final int s2length = s2.length();
                final int length = Math.min(s1length, s2length);
                for (int i = 0; i < length; i++) {
                    final char c1 = s1.charAt(i);
                    final char c2 = s2.charAt(i);
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                }
                return s1length - s2length;
            }
        });
    }

    /* <-----------------------------> */
    /* < Data Provisioning Aparatus > */
    /* <-----------------------------> */

    @Override
    public Loader<ObjectCursor<Folder>> onCreateLoader(final int id, final Bundle args) {
        /* Use the subfolder id if it exists */
        Uri uri = null;
        // Picks the URI: the account folder list at top level, the parent's child-list URI if it
        // has one, and otherwise a "uisubfolders" path under the email content URI ending in the
        // parent id.
        if (id == FOLDER_LIST_LOADER_ID) {
            if (mParentFolder == null) {
                uri = mCurrentAccount.folderListUri;
            } else if (mParentFolder.childFoldersListUri != null) {
                uri = mParentFolder.childFoldersListUri;
            } else {
                uri = ContentUris.withAppendedId(Uri.withAppendedPath(
                        EmailContent.CONTENT_URI, "uisubfolders"), mParentFolder.id);
            }
        } else if (id == CURRENT_FOLDER_LOADER_ID) {
            // Without a parent the URI stays null.
            if (mParentFolder != null) {
                uri = mParentFolder.folderUri.fullUri;
            }
        } else {
            // An unknown id gets no loader.
            LogUtils.wtf(LOG_TAG, "FLF.onCreateLoader() with weird type");
            return null;
        }
        // The projection and Folder.FACTORY turn each row into a Folder model.
        return new ObjectCursorLoader<Folder>(getActivity(), uri,
                UIProvider.FOLDERS_PROJECTION, Folder.FACTORY);
    }

    @Override
    public void onLoadFinished(final Loader<ObjectCursor<Folder>> loader,
            final ObjectCursor<Folder> data) {
        /* Find out who's calling */
        if (loader.getId() == FOLDER_LIST_LOADER_ID) {
            /* Set the folder list as the data source of the folder adapter */
            if (mFolderAdapter != null) {
                // setCursor filters and copies the folders; the subfolders header is removed first
                // to avoid duplicates, then re-added, not selectable, only when at least one
                // folder is listed.
                mFolderAdapter.setCursor(data);
                if (mSubfoldersHeader != null) {
                    final ListView list = getListView();
                    list.removeHeaderView(mSubfoldersHeader);
                    if (mFolderAdapter.getCount() > 0) {
                        list.addHeaderView(mSubfoldersHeader, null, false);
                    }
                }
            }
        } else if (loader.getId() == CURRENT_FOLDER_LOADER_ID) {
            // An empty cursor fails moveToFirst and is ignored.
            if (data != null && data.moveToFirst()) {
                // The parent folder is refreshed and written back into the arguments, so a later
                // recreation from arguments uses it. The folder list then restarts, so
                // onCreateLoader picks its URI from the refreshed parent.
                mParentFolder = data.getModel();
                /* Update the current list's arguments */
                final Bundle args = getBundleFromArgs(mCurrentAccount, mParentFolder);
                setArguments(args);
                final LoaderManager lm = getLoaderManager();
                lm.destroyLoader(FOLDER_LIST_LOADER_ID);
                lm.restartLoader(FOLDER_LIST_LOADER_ID, Bundle.EMPTY, this);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<ObjectCursor<Folder>> loader) {
        /* Null out the cursor is the folder list id reset (important!) */
        if (mFolderAdapter != null && loader.getId() == FOLDER_LIST_LOADER_ID) {
            mFolderAdapter.setCursor(null);
        }
    }

    /* <--------------------->
    /* < Dialog Listener(s) >
    /* <--------------------->
    /* (see interface doc for details) */

    @Override
    public void onEditTextComplete(final String tag, final int id, final String result) {
        // The id is the op code that was passed when the edit dialog was created.
        if (id == R.id.action_add_folder) {
            createNewFolder(result);
        } else if (id == R.id.action_rename_folder) {
            renameFolder(result);
        }
    }

    @Override
    public void onProgressDialogCancelled(final String tag, final int id) {
        // cancel(true) may interrupt the background work; onCancelled then removes the progress
        // dialog instead of onPostExecute.
        if (mFolderOpTask != null) {
            mFolderOpTask.cancel(true);
        }
    }

    @Override
    public void onConfirmed(final String tag, final int id, final boolean isPositive) {
        // Both the op code and a positive answer are required.
        if (id == R.id.action_delete_folder && isPositive) {
            deleteFolder();
        }
    }

    @Override
    public void onListItemClick(final String tag, final int dialogId, final int position) {
        // Only the sync window dialog is handled. The position indexes mSyncWindowEntries, which
        // may be the truncated list.
        if (dialogId == R.string.mailbox_settings_mailbox_sync_window_label) {
            mLookbackIndex = position;
            mSyncLookbackPrefView.setSummary(mSyncWindowEntries[position]);
        }
    }

    /* <-------------------->
    /* < IO Sequestrations >
    /* <-------------------->
    /* These perform I/O and show a progress dialog while running. */

    /**
     * Initiate network call to create a new folder
     *
     * @param folderName Name of the new folder
     */
    private void createNewFolder(final String folderName) {
        // A null or empty name starts no task.
        if (!TextUtils.isEmpty(folderName)) {
            mFolderOpTask = new FolderOperationTask(R.id.action_add_folder);
            // The thread pool executor lets this task run alongside other AsyncTasks.
            mFolderOpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { folderName });
        }
    }

    /**
     * Delete selected folder
     */
    private void deleteFolder() {
        mFolderOpTask = new FolderOperationTask(R.id.action_delete_folder);
        // The empty argument array leaves mNewFolderName null, which the delete branch does not
        // use.
        mFolderOpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
    }

    /**
     * Rename selected folder
     *
     * @param folderName New name of renamed folder
     */
    private void renameFolder(final String folderName) {
        if (!TextUtils.isEmpty(folderName)) {
            mFolderOpTask = new FolderOperationTask(R.id.action_rename_folder);
            mFolderOpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { folderName });
        }
    }

    /**
     * Check connectivity related to information about the current state of the
     * network before starting a folder operation.
     *
     * @return whether there is a network connection and folder operation can be
     *         performed.
     */
    private boolean isConnected() {
        // Returns false when the fragment is detached or there is no connected active network.
        boolean connected = false;
        final Context context = getActivity();
        if (context != null) {
            //Check for networking information using connectivity service
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /* <-----------------------> */
    /* < The private components > */
    /* <-----------------------> */

    private static final int MAX_EMAIL_LOOKBACK_COLUMN = 0;
    /**
     * Each projection has one column, read at index 0 by the mailbox loader.
     */
    private static final String[] MAX_EMAIL_LOOKBACK_PROJECTION = {
            "maxEmailLookback"
    };

    private static final int POLICY_KEY_COLUMN = 0;
    private static final String[] POLICY_KEY_PROJECTION = {
            "policyKey"
    };

    /**
     * Adapter that binds entity folders to views This should probably be
     * renamed and generalized because it represents a general dependency of the
     * core mail UI: folders and only folders.
     */
    public class FolderListAdapter extends ArrayAdapter<Folder> {

        /**
         * The layout given here goes to ArrayAdapter, but getView inflates its own views through
         * newView.
         */
        public FolderListAdapter(Context context) {
            super(context, R.layout.folder_item);
        }

        /**
         * Creates a new folder view.
         *
         * @param cxt Context
         * @param parent Parent view
         * @return Newly created view
         */
        private View newView(final Context cxt, final ViewGroup parent) {
            return LayoutInflater.from(cxt).inflate(R.layout.folder_item, parent, false);
        }

        /**
         * Binds the folder to the given view, creating a new view if none is
         * given.
         *
         * @param view View to bind, or null
         * @param cxt Context
         * @param fldr Folder to display
         */
        private void bindView(View view, final Context cxt, final Folder fldr) {
            // getView always passes a non-null view; the null branch inflates one without a
            // parent.
            if (view == null) {
                view = newView(cxt, null);
            }
            // The layout's root must be a FolderItemView, or this cast throws.
            final FolderItemView fit = (FolderItemView) view;
            fit.bind(fldr, null);
            fit.setIcon(fldr);
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // A recycled view is reused and rebound.
            if (view == null) {
                view = newView(getContext(), parent);
            }
            bindView(view, getContext(), getItem(position));
            return view;
        }

        /**
         * Set the folders as the object cursor object
         *
         * @param cursor
         */
        public void setCursor(final ObjectCursor<Folder> cursor) {
            // The list is rebuilt from scratch each time; a null or empty cursor leaves it empty.
            clear();
            if (cursor != null && cursor.moveToFirst()) {
                final int iconId = R.drawable.ic_menu_move_to_holo_light;
                do {
                    final Folder folder = cursor.getModel();
                    if (isManageableFolder(folder)) {
                        // Folders with no icon set get the fallback drawable.
                        if (folder.iconResId <= 0) {
                            folder.iconResId = iconId;
                        }
                        // The counts on each added folder object are reset to zero before it is
                        // listed.
                        folder.totalCount = 0;
                        folder.unreadCount = 0;
                        add(folder);
                    }
                } while (cursor.moveToNext());
            }
            notifyDataSetChanged();
        }

        /**
         * Determines whether a folder is manageable by simply determining
         * whether it is a user defined folder.
         *
         * @param folder The folder to process.
         * @return whether the folder can be managed by the user (and thus we should
         *         display it).
         */
        private boolean isManageableFolder(final Folder folder) {
            /* Always show inbox and trash; hide drafts and other special folders */
            if (folder.isInbox() || folder.isTrash()) {
                return true;
            } else if (folder.isDraft() || folder.isImportantOnly() || folder.isViewAll()
                    || folder.isProviderFolder() || folder.isType(Folder.TYPE_SEARCH)
                    || folder.isType(Folder.TYPE_OUTBOX)
                    || folder.isType(Folder.TYPE_UNREAD)
                    || folder.isType(Folder.TYPE_SENT)
                    || folder.isType(Folder.TYPE_SPAM)
                    || folder.isType(Folder.TYPE_STARRED)
                    || folder.isType(Folder.TYPE_ALL_MAIL)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * An AsyncTask which changes and updates the folder settings. This will
     * perform a single action. It will show a progress dialog, show a message
     * on completion and pop back the fragment backstack.
     * <p>
     * <b>Note:</b> only one instance should be executed at a time.
     */
    public class FolderOperationTask extends AsyncTask<String, Void, Integer> {
        /**
         * A status no service call returns in the shown code, used so onPostExecute can show the
         * no-connection message. Of the service results, 1 means success and 2 means the folder
         * already exists.
         */
        private static final int STATUS_NO_NETWORK_CONNECTION = -100;

        private final int mOpCode;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the background
         * result visible to the UI thread.
         */
        private String mNewFolderName;
        /**
         * The id returned by commit, used to pop exactly the progress dialog's back-stack entry.
         */
        private int mProgressFragId;

        public FolderOperationTask(final int opCode) {
            mOpCode = opCode;
        }

        @Override
        protected void onPreExecute() {
            // Create and add a progress fragment to the fragment stack.
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final ProgressDialogFragment.Builder fragBulder =
                new ProgressDialogFragment.Builder(mFragmentTag);
            fragBulder.setMessage(getString(R.string.updating_folder));
            fragBulder.setTitle(getString(R.string.folder_action_loading_title));
            fragBulder.setOpCode(mOpCode);
            // The dialog is put on the back stack so it can be removed later by transaction id; it
            // gets no tag.
            ft.add(fragBulder.build(), null);
            ft.addToBackStack(null);
            mProgressFragId = ft.commit();
        }

        @Override
        protected Integer doInBackground(final String... args) {
            Integer status;
            // Connectivity is checked first, so no service call happens offline.
            if (!isConnected()) {
                status = STATUS_NO_NETWORK_CONNECTION;
            } else {
                if (args != null && args.length > 0) {
                    mNewFolderName = args[0];
                }
                final MotoExchangeServiceProxy proxy = MotoExchangeServiceProxy
                        .getInstance(getActivity());
                // Add and rename need a name; without one, the final else returns -1.
                if (mOpCode == R.id.action_add_folder && mNewFolderName != null) {
                    // create a new folder
                    try {
                        // The account id is parsed from the last segment of the account URI. The
                        // parent id is 0 at top level; a new folder is created under the displayed
                        // folder.
                        status = proxy.createFolder(ContentUris
                                .parseId(mCurrentAccount.uri),
                                (mParentFolder != null ? mParentFolder.id : 0L),
                                mNewFolderName);
                    } catch (final RemoteException re) {
                        status = -1;
                    }
                } else if (mOpCode == R.id.action_rename_folder && mNewFolderName != null) {
                    // rename current folder
                    try {
                        // Rename and delete act on the displayed folder itself, identified by
                        // mParentFolder's id.
                        status = proxy.renameFolder(ContentUris
                                .parseId(mCurrentAccount.uri),
                                (mParentFolder != null ? mParentFolder.id : 0L),
                                mNewFolderName);
                    } catch (final RemoteException re) {
                        status = -1;
                    }
                } else if (mOpCode == R.id.action_delete_folder) {
                    // remove current folder
                    try {
                        status = proxy.deleteFolder(ContentUris
                                .parseId(mCurrentAccount.uri),
                                (mParentFolder != null ? mParentFolder.id : 0L));
                    } catch (final RemoteException re) {
                        status = -1;
                    }
                } else {
                    // Covers add or rename without a name and any unknown op code.
                    status = -1;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            // The fragment manager is null once detached. Popping inclusively removes the progress
            // dialog, and the IllegalStateException thrown after state is saved is ignored.
            final FragmentManager fragManager = getFragmentManager();
            if (fragManager != null) {
                try {
                    fragManager.popBackStackImmediate(mProgressFragId,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException e) {
                    // ignored
                }
            }

            // If activity was destroyed there's no reason to display a message.
            if (getActivity() != null) {
                int msgRes = R.string.motorola_folder_action_generic_error;
                // Status 1 is success; anything else falls to the error branch.
                if (status == 1) {
                    if (mOpCode == R.id.action_delete_folder) {
                        msgRes = R.string.motorola_success_deleting_folder;
                        if (fragManager != null) {
                            try {
                                // Pops back through the entry named mFragmentTag, which removes
                                // this deleted folder's own fragment since onListItemClick added
                                // it under that name.
                                fragManager.popBackStack(mFragmentTag,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (final IllegalStateException e) {
                                // ignored
                            }
                        }
                    } else if (mOpCode == R.id.action_rename_folder) {
                        msgRes = R.string.motorola_success_renaming_folder;
                        // Updating the title and the cached name makes onResume and saved state
                        // use the new name.
                        getActivity().getActionBar().setTitle(mNewFolderName);
                        if (mParentFolder != null) {
                            mParentFolder.name = mNewFolderName;
                        }
                    } else if (mOpCode == R.id.action_add_folder) {
                        msgRes = R.string.motorola_success_creating_folder;
                    }
                } else {
                    LogUtils.e(LogUtils.TAG, "FolderOperation error, status: " + status);
                    // Status 2 maps to "already exists"; any other failure keeps the generic
                    // message.
                    if (status == 2) {
                        msgRes = R.string.motorola_folder_already_exists;
                    } else if (status == STATUS_NO_NETWORK_CONNECTION) {
                        msgRes = R.string.motorola_no_data_connection_error;
                    }
                }
                Toast.makeText(getActivity(), msgRes, Toast.LENGTH_LONG).show();
                super.onPostExecute(status);
            }
        }

        @Override
        protected void onCancelled(final Integer result) {
            // Remove the progress dialog if the fragment is still attached.
            final FragmentManager fragManager = getFragmentManager();
            if (fragManager != null) {
                // Removes the progress dialog when the task is cancelled, if the fragment is still
                // attached.
                fragManager.popBackStackImmediate(mProgressFragId,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            super.onCancelled(result);
        }
    }

    /**
     * Loader to obtain info about the current mailbox
     */
    private static class MailboxLoader extends AsyncTaskLoader<MailboxLoader.Data> {

        /**
         * Result holder: the mailbox row, or null if none, and the policy lookback limit, 0 when
         * there is none.
         */
        public static class Data {
            Mailbox mailbox;
            int maxLookback;
        }
        private Data mData;
        private final long mMailboxId;

        public MailboxLoader(Context context, long mailboxId) {
            super(context);
            mMailboxId = mailboxId;
        }

        @Override
        public Data loadInBackground() {
            final Context context = getContext();
            final Data data = new Data();
            // If no mailbox has this id, the policy lookups are skipped and maxLookback stays 0.
            data.mailbox = Mailbox.restoreMailboxWithId(context, mMailboxId);
            data.maxLookback = 0;
            if (data.mailbox != null) {
                // Get the poilcy key value for this account
                final Long policyKey = Utility.getFirstRowLong(context,
                        ContentUris.withAppendedId(
                                com.android.emailcommon.provider.Account.CONTENT_URI,
                                data.mailbox.mAccountKey), POLICY_KEY_PROJECTION, null, null,
                                null, POLICY_KEY_COLUMN);
                if (policyKey != null) {
                    // If policy key exists, get the maxEmailLookback for this
                    // account
                    data.maxLookback = Utility.getFirstRowInt(context,
                            ContentUris.withAppendedId(Policy.CONTENT_URI, policyKey),
                            MAX_EMAIL_LOOKBACK_PROJECTION, null, null, null,
                            MAX_EMAIL_LOOKBACK_COLUMN, 0);
                }
            }
            return data;
        }

        @Override
        public void deliverResult(final Data data) {
            // Results arriving after a reset are dropped. Others are cached for the next start and
            // delivered now only if the loader is started.
            if (!isReset()) {
                mData = data;
                if (isStarted()) {
                    super.deliverResult(data);
                }
            }
        }

        @Override
        protected void onStartLoading() {
            /* Deliver any old data */
            if (mData != null) {
                deliverResult(mData);
            }
            /* Load if there is no data or content has changed */
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any load in progress.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // A reset also stops loading, which cancels any running load.
            super.onReset();
            onStopLoading();
        }
    }
}
