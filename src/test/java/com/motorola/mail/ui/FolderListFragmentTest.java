/*
 * Drives the folder management screen inside a real FolderListActivity against a local Exchange
 * server holding Inbox, Projects with a 2026 subfolder, and Deleted Items, checking both the
 * displayed list and the server's folder state. setUp saves an account with a lookback limit of 3,
 * syncs its folders and binds the Exchange service before building the activity, so the first list
 * already shows the server's folders. Helpers read folder names from the fragment's adapter, click
 * rows offset by header views, and answer menu dialogs. After each interaction, idle drains the
 * main looper so UI updates land before assertions.
 */
package com.motorola.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.email.EasTestAccount;
import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.android.mail.providers.Folder;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage folders as FolderListActivity hosts it, for an Exchange account on the server stand-in,
 * with folder operations through MotoExchangeService.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderListFragmentTest {
    private Context mContext;
    private EasServer mServer;
    private ServerUser mUser;
    private Account mAccount;
    private ActivityController<FolderListActivity> mController;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Background AsyncTask work runs at once on the calling thread, so one idle after an
        // action sees the operation's result; the last test swaps in a holding executor instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mContext = RuntimeEnvironment.getApplication();
        mServer = new EasServer().start();
        mUser = mServer.addUser("alice@example.com", "secret");
        // Creates Projects under the root and 2026 inside it; the inner call takes the new
        // Projects folder returned by the outer addFolder as its parent.
        mUser.addFolder(mUser.addFolder(ServerUser.ROOT, "Projects", 12), "2026", 12);
        mAccount = EasTestAccount.account("eas", "alice@example.com", "secret", mServer.getPort());
        // The lookback cap of 3 is saved with the account and bounds the choices later offered in
        // the sync window dialog.
        mAccount.mPolicy = new Policy();
        mAccount.mPolicy.mMaxEmailLookback = 3;
        mAccount.save(mContext);
        // Folders are synced and the service bound before the activity starts, so the list built
        // at startup already holds the server's folders.
        EasTestAccount.syncFolders(mContext, mAccount);
        EasTestAccount.bindExchangeService(mContext, true);
        mController = Robolectric.buildActivity(FolderListActivity.class,
                new Intent(mContext, FolderListActivity.class)
                        .putExtra(FolderListActivity.EXTRA_ACCOUNT_ID, mAccount.mId)).setup();
        mActivity = mController.get();
        // Lets the tasks posted during activity setup finish before a test reads the list.
        idle();
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server from setUp, and that server is stopped once the test ends.
        mServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment is looked up on every call rather than cached, because recreating the activity
     * gives a new fragment.
     */
    private FolderListFragment screen() {
        return (FolderListFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.content_pane);
    }

    /**
     * Reads names from the fragment's own list adapter, which holds only folder rows; header views
     * are counted separately by the ListView.
     */
    private List<String> folders() {
        List<String> names = new ArrayList<>();
        FolderListFragment screen = screen();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            names.add(((Folder) screen.getListAdapter().getItem(i)).name);
        }
        return names;
    }

    private void click(int position) {
        screen().getListView().performItemClick(null, position, 0);
        idle();
    }

    private void open(String name) {
        ListView list = screen().getListView();
        // List positions count header views first, so inside Projects, with three headers, 2026 at
        // adapter index 0 is clicked at position 3.
        click(list.getHeaderViewsCount() + folders().indexOf(name));
    }

    /** Picks a menu item and answers the dialog that it opens with OK (and text, if given). */
    private void menu(int itemId, String text) {
        // The assertion fails if the activity does not handle the item.
        assertTrue(shadowOf(mActivity).clickMenuItem(itemId));
        idle();
        // Only the newest dialog is answered; for add and rename its view is an EditText, while
        // delete passes null text and just confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The add item's title, and whether rename and delete are offered. */
    private void assertMenu(String addTitle, boolean folderActions) {
        // Create and then prepare, as the options panel does, so titles and visibility reflect the
        // folder now shown.
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals(addTitle, menu.findItem(R.id.action_add_folder).getTitle());
        assertEquals(folderActions, menu.findItem(R.id.action_rename_folder).isVisible());
        assertEquals(folderActions, menu.findItem(R.id.action_delete_folder).isVisible());
    }

    private long mailboxId(String name) {
        // Returns 0 when no mailbox has that display name.
        return Utility.getFirstRowLong(mContext, Mailbox.CONTENT_URI, new String[] {"_id"},
                "displayName=?", new String[] {name}, null, 0);
    }

    @Test
    public void treeShowsUserFoldersAndSubfolderSyncSettingsAreSavedOnLeaving() {
        assertEquals(List.of("Inbox", "Projects", "Deleted Items"), folders());
        assertEquals("Manage folders", mActivity.getActionBar().getTitle());
        assertMenu("Add folder", false);

        open("Projects");
        assertEquals("Projects", mActivity.getActionBar().getTitle());
        assertMenu("Add subfolder", true);
        assertEquals(List.of("2026"), folders());
        assertEquals(3, screen().getListView().getHeaderViewsCount());
        FolderSyncOptionsView syncEnabled =
                (FolderSyncOptionsView) screen().getListView().getAdapter().getView(0, null, null);
        assertTrue(syncEnabled.isChecked());
        // Clicking header 0 flips the toggle; the view fetched above is checked before the
        // activity is recreated.
        click(0);
        assertFalse(syncEnabled.isChecked());
        // the toggle survives a rotation
        mActivity = mController.recreate().get();
        idle();

        // Header 1 opens the sync window dialog; after the recreate, the new activity's fragment
        // receives the click.
        click(1);
        AlertDialog window = (AlertDialog) ShadowDialog.getLatestDialog();
        // the account's policy allows a week at most: the default and three windows are offered
        assertEquals(4, window.getListView().getAdapter().getCount());
        // Picks the last of the four entries, which later shows up as a stored lookback of 3.
        window.getListView().performItemClick(null, 3, 3);
        idle();

        // what Activity.onBackPressed does first (Robolectric's activity shadow replaces it)
        mActivity.getFragmentManager().popBackStackImmediate();
        idle();
        assertEquals(List.of("Inbox", "Projects", "Deleted Items"), folders());
        // The stored Mailbox row is read only after leaving the subfolder: the toggle switched off
        // gives interval 0.
        Mailbox projects = Mailbox.restoreMailboxWithId(mContext, mailboxId("Projects"));
        assertEquals(0, projects.mSyncInterval);
        assertEquals(3, projects.mSyncLookback);
    }

    @Test
    public void addingAFolderReachesTheServerWithProgressAndItsToast() {
        menu(R.id.action_add_folder, "Reports");
        // With the synchronous executor, the progress dialog has already been shown and dismissed
        // by now, so it is looked for among all shown dialogs.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        assertNotNull(mUser.findFolder("Reports"));
        assertEquals(List.of("Inbox", "Projects", "Reports", "Deleted Items"), folders());

        // This name differs from Reports only in case and is still refused as a duplicate.
        menu(R.id.action_add_folder, "reports");
        assertEquals("A folder with this name already exists.",
                ShadowToast.getTextOfLatestToast());

        // Clearing the active network makes the add fail before anything reaches the server.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        menu(R.id.action_add_folder, "Offline");
        assertEquals("No data connection. Try again when you're connected.",
                ShadowToast.getTextOfLatestToast());
        assertNull(mUser.findFolder("Offline"));
    }

    @Test
    public void aSubfolderIsRenamedThenDeletedOnTheServerAndLeavesItsParentsList() {
        open("Projects");
        open("2026");
        // The server id stays the same across the rename, so this one id checks the new name and
        // then the deletion.
        String serverId = mUser.findFolder("2026");
        menu(R.id.action_rename_folder, "2027");
        assertEquals("Folder renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("2027", mActivity.getActionBar().getTitle());
        assertEquals("2027", mUser.getFolder(serverId).getName());

        menu(R.id.action_delete_folder, null);
        assertEquals("Folder deleted", ShadowToast.getTextOfLatestToast());
        assertNull(mUser.getFolder(serverId));
        // Deleting the open folder returns to its parent, whose list is then empty.
        assertEquals("Projects", mActivity.getActionBar().getTitle());
        assertEquals(List.of(), folders());
    }

    @Test
    public void backOnTheProgressDialogCancelsTheOperationBeforeItReachesTheServer() {
        List<Runnable> held = new ArrayList<>();
        // Background work is queued instead of run, which keeps the progress dialog up until the
        // held tasks are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.action_add_folder));
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(edit).getView()).setText("Later");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Back is sent to the progress dialog while the add is still pending.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Running the held work after the cancel shows that nothing reaches the server and no
        // toast appears.
        held.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(mUser.findFolder("Later"));
    }
}
