/*
 * Activity listing mail service rows that the user picks from to add an account, either during
 * device setup or from inside the app. onCreate reads the intent extras that choose between the
 * setup flow and the in-app flow, and styles the screen to match. onStart rebuilds the rows each
 * time the activity becomes visible, grouping existing AccountManager accounts under the row their
 * domain maps to through the inner Domain class. Clicking a row starts AccountSetupFinal for a
 * result, which onActivityResult passes back to this activity's caller, except the INDEX_GMAIL
 * row, which only shows a dialog.
 */
package com.motorola.email.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.email.activity.setup.AccountSetupFinal;
import com.motorola.email.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailListActivity extends Activity {
    public static final String SHOW_INBOX_KEY = "show_inbox";

    private final static String EXTRA_FLOW_MODE = "FLOW_MODE";
    private final static String EXTRA_FLOW_ACCOUNT_TYPE = "FLOW_ACCOUNT_TYPE";
    private final static int ADD_VZW_ACCOUNT_REQUEST = 0;

    List<ListItem> rowItems;
    private Button mSkipButton = null;
    private EmailListViewAdapter mAdapter = null;
    private boolean mIsSetupFlow = true;
    private int mFlowMode = 0;
    private String mAccountType;
    private Domain domainObj;
    AlertDialog mEmailErrorDlg = null;

    /**
     * titles, domains, addresses, descriptions and images are parallel arrays of length 7: index i
     * of each describes row i of the list. The INDEX_ constants and getIndex results point into
     * all of them, so an entry added to one must go at the same index in every other.
     */
    public static final Integer[] titles = { R.string.aol, R.string.corporate, R.string.vzw,
            R.string.hotmail, R.string.yahoo, R.string.others, R.string.gmail_service };

    /**
     * null entries can never be matched by getIndex, so the corporate, others and INDEX_GMAIL rows
     * are never chosen by domain.
     */
    public static final String[] domains = { "aol", null, "verizon.net", "hotmail", "yahoo", null,
            null };

    /**
     * 0 marks rows with no address string. getNextActivityIntent skips the lookup for INDEX_CORP
     * and INDEX_OTHERS, and the INDEX_GMAIL row never reaches that lookup because its click opens
     * a dialog instead.
     */
    public static final Integer[] addresses = { R.string.aol_addr, 0, R.string.vzw_addr,
            R.string.hotmail_addr, R.string.yahoo_addr, 0, 0 };

    public static final Integer[] descriptions = { R.string.default_desc, R.string.default_desc,
            R.string.default_desc, R.string.default_desc, R.string.default_desc,
            R.string.default_desc, R.string.Gmail_desc };

    public static final Integer[] images = { R.drawable.aol_large, R.mipmap.ic_launcher_mail,
            R.drawable.verizon_net_icon, R.drawable.hotmail_large, R.drawable.yahoo_large,
            R.mipmap.ic_launcher_mail, R.drawable.ic_launcher_gmail };

    /**
     * These must stay equal to the positions of the matching entries in the arrays above.
     * getIndex's fallback of domains.length - 2 equals INDEX_OTHERS only while the others row is
     * second to last.
     */
    public static final int INDEX_CORP = 1;
    public static final int INDEX_GMAIL = 6;
    public static final int INDEX_OTHERS = 5;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_list);

        domainObj = new Domain();

        Intent intent = getIntent();

        // The flag is inverted: a missing SHOW_INBOX_KEY extra defaults to true, so mIsSetupFlow
        // is false and the in-app layout is used. Only an explicit false selects the setup flow.
        mIsSetupFlow = !intent.getBooleanExtra(SHOW_INBOX_KEY, true);

        mFlowMode = intent.getIntExtra(EXTRA_FLOW_MODE, 0);

        mAccountType = intent.getStringExtra(EXTRA_FLOW_ACCOUNT_TYPE);

        mSkipButton = (Button) findViewById(R.id.navbar_next);
        // Whatever its label, skip or done, this button ends the activity with RESULT_OK.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Outside setup, the skip button, title and status spacer are hidden and the header takes
        // the action bar color. In setup, the layout extends under a transparent status bar
        // instead.
        if (!mIsSetupFlow) {
            mSkipButton.setVisibility(View.GONE);
            findViewById(R.id.title_layout).setVisibility(View.GONE);
            findViewById(R.id.status_space).setVisibility(View.GONE);
            findViewById(R.id.header_layout).setBackgroundColor(
                    getResources().getColor(R.color.actionbar_color));
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusbar_color));
        } else {
            int sysUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(sysUiVisibility);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        final Button backButton = (Button) findViewById(R.id.navbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * A helper method to guess the service type. If the domain cannot find
     * any match, it will return the index of the "others" entry.
     * 
     * @param url
     * @return the index of serviceType
     */
    private int getIndex(String url) {
        int i;

        for (i = 0; i < domains.length; i++) {
            if (domains[i] != null && domains[i].equalsIgnoreCase(url)) {
                return i;
            }
        }

        // No match falls back to the others row. For example, getIndex("Verizon.net") matches
        // index 2, since the comparison ignores case. getIndex(null) or getIndex("gmail") matches
        // nothing, because null entries are skipped and equalsIgnoreCase(null) is false, so it
        // returns 7 - 2 = 5.
        i = domains.length - 2;

        return i;
    }

    /**
     * Displays an alert dialog for the Gmail service entry.
     */
    private void showError() {

        // The guard stops a second click from stacking another dialog while one is showing. Both
        // the OK button and cancelling clear mEmailErrorDlg, so a later click builds a fresh
        // dialog.
        if (mEmailErrorDlg == null || !mEmailErrorDlg.isShowing()) {
            AlertDialog.Builder bldDlg = new AlertDialog.Builder(this);

            // The message text differs between the setup flow and the in-app flow.
            if (mIsSetupFlow) {
                bldDlg.setMessage(R.string.gmail_error_message);
            } else {
                bldDlg.setMessage(R.string.gmail_error_message1);
            }
            bldDlg.setTitle(R.string.gmail_service);
            bldDlg.setIconAttribute(android.R.attr.alertDialogIcon);

            bldDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int i) {
                    dlg.dismiss();
                    mEmailErrorDlg = null;
                }
            });

            bldDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    mEmailErrorDlg = null;
                }
            });

            mEmailErrorDlg = bldDlg.create();
            if (mEmailErrorDlg != null) {
                mEmailErrorDlg.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED to the caller, unlike the skip button.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes without calling setResult, so the caller gets whatever result was last
            // set, or RESULT_CANCELED if none was.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rows are rebuilt from scratch on every onStart, so returning from AccountSetupFinal
        // shows newly added accounts.
        rowItems = new ArrayList<ListItem>();

        // showSkip stays true only when neither the Exchange type nor the POP/IMAP type has any
        // accounts; it chooses the skip label over the done label.
        boolean showSkip = true;
        // emailList[i] collects the comma-separated account names shown on row i. Entries stay
        // null until a row gets an account, except the corporate entry, which is created up front.
        StringBuilder[] emailList = new StringBuilder[titles.length];
        String acctMgrTypeExchange = getString(R.string.account_manager_type_exchange);
        String acctMgrTypePopImap = getString(R.string.account_manager_type_imap);

        Account[] exchangeAccounts = AccountManager.get(this)
                .getAccountsByType(acctMgrTypeExchange);

        if (exchangeAccounts != null && exchangeAccounts.length > 0) {
            showSkip = false;
        }

        emailList[INDEX_CORP] = new StringBuilder();
        ArrayList<Account> hotmailAccounts = new ArrayList<Account>();

        for (int i = 0; i < exchangeAccounts.length; i++) {
            // Add non-hotmail corp
            if (!domainObj.isHotmail(exchangeAccounts[i].name)) {
                if (emailList[INDEX_CORP].length() != 0) {
                    emailList[INDEX_CORP].append(", ");
                }

                emailList[INDEX_CORP].append(exchangeAccounts[i].name);
                
            } else {
                // Save hotmail account for later
                hotmailAccounts.add(exchangeAccounts[i]);
            }
        }
        Account[] emailAccounts = AccountManager.get(this).getAccountsByType(acctMgrTypePopImap);
        if (emailAccounts != null && emailAccounts.length > 0) {
            showSkip = false;
        }

        for (int i = 0; i < emailAccounts.length; i++) {
            String domainPart = emailAccounts[i].name.split("@")[1];
            String type = domainObj.checkDomain(domainPart);
            int index = getIndex(type);

            if (emailList[index] == null) {
                emailList[index] = new StringBuilder();
            }

            if (emailList[index].length() != 0) {
                emailList[index].append(", ");
            }
            emailList[index].append(emailAccounts[i].name);
        }

        // Move hotmail accounts, if any, to hotmail list
        for (Account a : hotmailAccounts) {
            // Held-back Exchange accounts are appended after any POP/IMAP ones on the hotmail row,
            // index 3.
            int index = getIndex("hotmail");
            if (emailList[index] == null) {
                emailList[index] = new StringBuilder();
            }
            if (emailList[index].length() != 0) {
                emailList[index].append(", ");
            }
            emailList[index].append(a.name);
        }

        // A row without accounts shows its default description. Outside setup, the INDEX_GMAIL
        // row's text is replaced whether or not it has accounts.
        for (int i = 0; i < titles.length; i++) {
            String desc;

            // Find the right string for the description
            if ((emailList[i] == null || emailList[i].length() == 0)) {
                desc = getString(descriptions[i]);
            } else {
                desc = emailList[i].toString();
            }
            if (!mIsSetupFlow && i == INDEX_GMAIL) {
                desc = getString(R.string.Gmail_desc1);
            }

            ListItem item = new ListItem(images[i], titles[i], desc, domains[i]);
            rowItems.add(item);
        }

        mAdapter = new EmailListViewAdapter(this, R.layout.list_view_item, rowItems);

        // In setup the label tells whether any account exists yet; outside setup it is always
        // done.
        if (mIsSetupFlow) {
            if (showSkip) {
                mSkipButton.setText(R.string.skip);
            } else {
                mSkipButton.setText(R.string.done_email);
            }
            findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
        } else {
            mSkipButton.setText(R.string.done_email);
        }

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(0, true); // Select the first one by default
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // Selection events are received but ignored; clicks drive everything through the listener
        // below.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // This row never launches account setup; it only shows the dialog.
                if (position == INDEX_GMAIL) {
                    showError();
                } else {
                    // Every row uses request code ADD_VZW_ACCOUNT_REQUEST, so onActivityResult
                    // treats all of them the same way.
                    startActivityForResult(getNextActivityIntent(position), ADD_VZW_ACCOUNT_REQUEST);
                    // Outside the setup flow the list is closed, except in flow mode 8
                    if (!mIsSetupFlow && mFlowMode != AccountSetupFinal.FLOW_MODE_WITH_RESULT) {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a dialog that is still showing from leaking its window after the
        // activity is destroyed.
        if (mEmailErrorDlg != null) {
            mEmailErrorDlg.dismiss();
            mEmailErrorDlg = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The corporate row launches with flow mode 1; other rows, and later launches, keep the
     * caller's mFlowMode.
     */
    private Intent getNextActivityIntent(int position) {
        // For example, position 2 keeps mFlowMode and gets EMAIL_DOMAIN from addresses[2].
        // Position 1 gets no EMAIL_DOMAIN but does get the Exchange account type. Only the
        // corporate row sets EXTRA_FLOW_ACCOUNT_TYPE.
        Intent intent = new Intent(this, AccountSetupFinal.class);
        int flowMode = mFlowMode;
        if (position == INDEX_CORP) {
            flowMode = AccountSetupFinal.FLOW_MODE_ACCOUNT_MANAGER;
            intent.putExtra(EXTRA_FLOW_ACCOUNT_TYPE,
                    getString(R.string.account_manager_type_exchange));
        }
        intent.putExtra(EXTRA_FLOW_MODE, flowMode);
        if (position != INDEX_OTHERS && position != INDEX_CORP) {
            intent.putExtra("EMAIL_DOMAIN",
                    getString(addresses[position]));
        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is forwarded; any data from the setup activity is dropped. Outside
        // the setup flow this activity then finishes; in setup it stays open for another pick.
        if (requestCode == ADD_VZW_ACCOUNT_REQUEST) {
            setResult(resultCode);
        }
        if (!mIsSetupFlow) {
            finish();
        }
    }
    

    /**
     * A class that determines the service type of a domain from a lookup table.
     */
    class Domain {
        /**
         * Maps a domain, or part of one, to the domains[] value that getIndex matches against.
         */
        HashMap<String, String> domainTable = null;

        Domain() {
            buildTable();
        }

        /**
         * Builds the table mapping domain names to service keys.
         */
        private void buildTable() {
            // The null check means a repeated call leaves the existing table untouched.
            if (domainTable == null) {
                // Keys are either a bare label such as "yahoo" or two labels such as "att.net",
                // matching the lookups checkDomain makes. Values are all entries of domains[].
                domainTable = new HashMap<String, String>();

                // Build Microsoft Services entries (Hotmail)
                domainTable.put("outlook", "hotmail");
                domainTable.put("live", "hotmail");
                domainTable.put("livemail", "hotmail");
                domainTable.put("msn", "hotmail");
                domainTable.put("msnhotmail", "hotmail");
                domainTable.put("hotmail", "hotmail");

                // Build Yahoo entries
                domainTable.put("yahoo", "yahoo");
                domainTable.put("ovi", "yahoo");
                domainTable.put("rocketmail", "yahoo");
                domainTable.put("ymail", "yahoo");

                // put bellsouth.net setting to Yahoo
                domainTable.put("bellsouth.net", "yahoo");

                // Build AT&T entries, use yahoo as default for these
                domainTable.put("att.net", "yahoo");
                domainTable.put("pacbell.net", "yahoo");
                domainTable.put("sbcglobal.net", "yahoo");
                domainTable.put("swbell.net", "yahoo");

                // Build BT entries, use yahoo as default for these
                domainTable.put("btinternet", "yahoo");
                domainTable.put("btopenworld", "yahoo");
                domainTable.put("talk21", "yahoo");

                // Build Rogers entries, use yahoo as default for these
                domainTable.put("rogers", "yahoo");
                domainTable.put("nl.rogers", "yahoo");

                // Build Yahoo entries
                domainTable.put("y7mail", "yahoo");
                domainTable.put("kimo", "yahoo");
                domainTable.put("yahoo.co", "yahoo");

                // Build AOL entries
                domainTable.put("aol", "aol");
                domainTable.put("aim", "aol");

                // Build others
                domainTable.put("verizon.net", "verizon.net");
            }
        }

        /**
         * This method determines if the domain matches any of the strings
         * defined in domainTable.
         * 
         * @param srcDomain
         * @return the key string if there is a match or null if no match.
         */
        private String checkDomain(String srcDomain) {
            /* Do a direct filter check */
            String retDomain = domainTable.get(srcDomain);

            /* In case we didn't find anything, do a more severe check */
            if (retDomain == null) {
                // After a miss on the whole domain, the first two labels are tried, then the first
                // label alone. For example, "yahoo.co.uk" hits on "yahoo.co", and "outlook.com"
                // hits on "outlook". "gmail.com" misses all three lookups and returns null. The
                // lookups are exact-case HashMap gets.
                String[] dList = srcDomain.split("\\.");
                if (dList.length >= 2) {
                    retDomain = domainTable.get(dList[0] + "." + dList[1]);
                }
                if (retDomain == null) {
                    retDomain = domainTable.get(dList[0]);
                }
            }

            return retDomain;
        }

        /**
         * A method to check if the incoming email address matches a Hotmail
         * address
         * 
         * @param emailAddr
         * @return true if the address belongs to a Hotmail domain
         */
        boolean isHotmail(String emailAddr) {
            boolean isHotmail = false;
            String domain = emailAddr.split("@")[1];

            if (!TextUtils.isEmpty(domain)) {
                domain = checkDomain(domain);
                if (!TextUtils.isEmpty(domain) && domain.equals("hotmail")) {
                    isHotmail = true;
                }
            }

            return isHotmail;
        }
    }
}
