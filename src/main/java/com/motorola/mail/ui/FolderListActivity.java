/*
 * Opens the folder manager for one account. On first creation it loads the account's row from the
 * provider; if there is no such account it finishes, and otherwise it adds the folder list
 * fragment under the folder list URI as its tag. It also provides the options menu and passes a
 * cancelled progress dialog's callback on to the fragment with the matching tag.
 */
package com.motorola.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.mail.providers.Account;
import com.android.mail.providers.UIProvider;

/**
 * Manage folders: hosts FolderListFragment with the account's top-level folders, gives it the
 * menu it fills in, and hands a cancelled progress dialog to the fragment named by its tag.
 */
public class FolderListActivity extends Activity
        implements ProgressDialogFragment.OnProgressDialogListener {
    /** The id (long) of the account whose folders are managed. */
    public static final String EXTRA_ACCOUNT_ID = "accountId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_list_activity);
        // On recreation, the FragmentManager restores the fragment itself, so the account is
        // queried and the fragment added only the first time.
        if (savedInstanceState == null) {
            // A missing extra gives id -1, which is expected to match no account row, so the
            // activity finishes.
            final Cursor c = getContentResolver().query(EmailProvider.uiUri("uiaccount",
                    getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1)),
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            // Only the first row is used. An empty cursor yields null, and the activity closes
            // without showing anything.
            final Account account = c.moveToFirst() ? Account.builder().buildFrom(c) : null;
            c.close();
            if (account == null) {
                finish();
                return;
            }
            // The folder list URI becomes the tag that dialogs carry as parentTag, and
            // onProgressDialogCancelled finds the fragment again by that tag.
            getFragmentManager().beginTransaction().add(R.id.content_pane,
                    FolderListFragment.ofTopLevelTree(account), account.folderListUri.toString())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_list_menu, menu);
        return true;
    }

    @Override
    public void onProgressDialogCancelled(String parentTag, int opCode) {
        // When no fragment has the tag, or that fragment is not a listener, the cancel is not
        // passed on.
        final Fragment f = getFragmentManager().findFragmentByTag(parentTag);
        if (f instanceof ProgressDialogFragment.OnProgressDialogListener) {
            ((ProgressDialogFragment.OnProgressDialogListener) f)
                    .onProgressDialogCancelled(parentTag, opCode);
        }
    }
}
