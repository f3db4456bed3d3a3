package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.ConversionUtilities;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasFolderSync;
import com.motorola.email.view.richtext.edit.RichText;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (not a test: surefire runs *Test only). Runs the app under Robolectric as
 * the host, opens an activity, follows the activities it starts, writes a PNG of the window
 * under target/ and prints the window's visible text:
 *
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.NAME=VALUE ...]
 *
 * start.activity  activity class (default the one answering start.action, else the launcher,
 *                 com.android.email2.ui.MailActivityEmail)
 * start.action, start.data, start.extras (NAME=VALUE,...: whole numbers go as long, int:N as
 *                 int, true/false as boolean, the rest as text)  the intent that opens it
 * start.addaccount  TYPE: opens what the device's "Add account" for that account type opens
 *                 (the app's authenticator declared for it), e.g. com.android.exchange
 * start.carrier   the device's ro.carrier, e.g. vzw
 * start.system    true: the app is installed as a system app
 * start.vendor    true: the vendor's device policy service and vibration patterns (stubs/vendor)
 *                 are on the device
 * start.keychain  true: the key store holds the build's test identity (alias user, user@example.com),
 *                 with start.eas the account's S/MIME certificate
 * start.eas       ADDRESS:PASSWORD,...: starts stubs/eas on loopback with those users and an
 *                 account on it for each; the first is the one that the settings below act on
 * start.setup     true (with start.eas): no account is written; the setup screen, once shown,
 *                 gets the user and the stand-in's address typed in (Exchange, no SSL) and Next tapped
 * start.policy    NAME=VALUE,... (with start.eas): the policy that the stand-in's Provision hands
 *                 out, by the Tags name after PROVISION_, e.g. ALLOW_WIFI=0,ALLOW_BLUETOOTH=0
 * start.admin     true: on the device's add-admin screen that the app opens the user enables the
 *                 app's admin, then sets a screen lock
 * start.network   wifi, mobile or roaming: the device moves to that network while its sync manager
 *                 runs the sync of each account that syncs automatically; the syncs left running
 *                 are printed
 * start.mail      FILE or DIR of .eml files (with start.eas): each is put on the stand-in's Inbox
 *                 and in the provider as the sync leaves it (headers, body cut to the download
 *                 size, attachments saved; S/MIME ones flagged, their body left to the parse)
 * start.click     TEXT;...: the text (or content description) of a view or list row to tap, or
 *                 #ID an options menu item to pick, ID=TEXT text to type (as start.type), or
 *                 !notification the latest notification to open,
 *                 once the screen is up, in turn; an activity that a tap starts is followed
 * start.type      ID=TEXT;...: text typed into the views with those ids (after start.click);
 *                 the rich-text body takes it at its cursor, as its HTML when it starts with <
 * start.signature HTML or text: the signature of the account that start.eas writes
 * start.menu      ID,...: options menu items to pick last, in turn, e.g. imp_high,send
 * With start.eas, a sync that the app requests is run through its sync adapter (the
 * device's sync manager is the host's part), and the stand-in's sent mail is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {
    private static String[] sSetupUser;
    private static android.accounts.Account sSyncAccount;
    private static int sSyncsRun;
    private static EasServer sSetupServer;

    @Test
    public void start() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false);
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("start.carrier") != null) {
            ShadowSystemProperties.override("ro.carrier", System.getProperty("start.carrier"));
        }
        if (Boolean.getBoolean("start.system")) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        if (Boolean.getBoolean("start.vendor")) {
            ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(
                    "mot_device_policy", new com.motorola.motepm.MotDevicePolicyManager(app));
            android.media.VibrationPatternManager.setPatterns(new String[] {"Short", "Long"},
                    new long[] {0, 100}, new long[] {0, 500, 200, 500});
        }
        // The host binds the app's own Exchange service for the screens that ask for it.
        EasTestAccount.bindExchangeService(app, false);
        if (Boolean.getBoolean("start.keychain")) {
            keychain.ShadowKeyChain.installPkcs12(new File(System.getProperty("keychain.p12")),
                    "password".toCharArray());
        }
        EasServer server = null;
        String eas = System.getProperty("start.eas");
        String[] users = eas == null ? new String[0] : eas.split(",");
        String[] user = eas == null ? null : users[0].split(":", 2);
        boolean setup = Boolean.getBoolean("start.setup");
        if (eas != null) {
            server = new EasServer().start();
            for (String u : users) {
                server.addUser(u.split(":", 2)[0], u.split(":", 2)[1]);
            }
            System.out.println("stubs/eas on " + server.getHost() + ":" + server.getPort());
            for (String value : System.getProperty("start.policy", "").split(",")) {
                if (value.contains("=")) {
                    server.setPolicy(Tags.class.getField("PROVISION_"
                            + value.substring(0, value.indexOf('='))).getInt(null),
                            value.substring(value.indexOf('=') + 1));
                }
            }
            if (setup) {
                sSetupUser = user;
                sSetupServer = server;
            } else {
                sSyncAccount = new android.accounts.Account(user[0], "com.android.exchange");
            }
        }
        for (int i = 0; !setup && i < users.length; i++) {
            String[] u = users[i].split(":", 2);
            Account account = new Account();
            account.setEmailAddress(u[0]);
            account.setDisplayName(u[0]);
            account.setSenderName(u[0]);
            account.setSyncInterval(15);
            if (Boolean.getBoolean("start.keychain")) {
                account.mCertAlias = "user";
                java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
                try (java.io.InputStream in = new java.io.FileInputStream(
                        System.getProperty("keychain.p12"))) {
                    p12.load(in, "password".toCharArray());
                }
                server.addRecipient(u[0], u[0], java.util.Base64.getEncoder().encodeToString(
                        p12.getCertificate("user").getEncoded()));
            }
            account.mSignature = System.getProperty("start.signature");
            HostAuth recv = account.getOrCreateHostAuthRecv(app);
            recv.setConnection("eas", server.getHost(), server.getPort(), 0);
            recv.setLogin(u[0], u[1]);
            AccountSettingsUtils.commitSettings(app, account);
            EmailServiceUtils.setupAccountManagerAccount(app, account, true, true, true, null);
            new EasFolderSync(app, account).performOperation();
            System.out.println("account " + account.mId);
            if (i == 0 && System.getProperty("start.mail") != null) {
                putMail(app, account, server.getUser(user[0]),
                        new File(System.getProperty("start.mail")));
            }
        }

        Intent intent = new Intent(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                String name = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                if (value.matches("int:-?\\d+")) {
                    intent.putExtra(name, Integer.parseInt(value.substring(4)));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(name, Long.parseLong(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
        }
        if (System.getProperty("start.addaccount") != null) {
            intent = EasTestAccount.addAccount(app, System.getProperty("start.addaccount"));
            System.out.println("add account answers " + intent + " " + intent.getExtras());
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : System.getProperty("start.activity");
        if (name == null) {
            name = intent.getAction() == null ? "com.android.email2.ui.MailActivityEmail"
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        }
        intent.setClassName(app, name);
        Activity activity = follow(open(intent));
        for (String click : System.getProperty("start.click", "").split(";")) {
            Dialog shown = ShadowDialog.getLatestDialog();
            View root = shown != null && shown.isShowing() ? shown.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            int field = click.indexOf('=') > 0 ? id(click.substring(0, click.indexOf('='))) : 0;
            if (click.startsWith("#")) {
                shadowOf(activity).clickMenuItem(id(click.substring(1)));
                settle();
            } else if (field != 0 && activity.findViewById(field) != null) {
                type(app, activity.findViewById(field), click.substring(click.indexOf('=') + 1));
            } else if (click.equals("!notification")) {
                List<android.app.Notification> posted = shadowOf(app.getSystemService(
                        android.app.NotificationManager.class)).getAllNotifications();
                android.app.Notification n = posted.get(posted.size() - 1);
                System.out.println("notification tapped: " + n.extras.get(
                        android.app.Notification.EXTRA_TITLE));
                activity = open(shadowOf(n.contentIntent).getSavedIntent());
            } else if (!click.isEmpty() && !tap(root, click)) {
                System.out.println("nothing shows \"" + click + "\"");
            }
            activity = follow(activity);
        }
        for (String typed : System.getProperty("start.type", "").split(";")) {
            if (typed.contains("=")) {
                type(app, activity.findViewById(id(typed.substring(0, typed.indexOf('=')))),
                        typed.substring(typed.indexOf('=') + 1));
            }
        }
        for (String item : System.getProperty("start.menu", "").split(",")) {
            if (!item.isEmpty()) {
                shadowOf(activity).clickMenuItem(id(item));
                settle();
            }
        }
        activity = follow(activity);
        if (System.getProperty("start.network") != null) {
            network(app, System.getProperty("start.network"));
        }
        if (server != null && !setup) {
            runRequestedSync();
            if (sSyncsRun > 0) {
                for (android.app.Notification n : shadowOf(app.getSystemService(
                        android.app.NotificationManager.class)).getAllNotifications()) {
                    System.out.println("notification: " + n.extras.get(
                            android.app.Notification.EXTRA_TITLE) + " (" + n.extras.get(
                            android.app.Notification.EXTRA_TEXT) + ")");
                }
                List<String> sent = server.getUser(user[0]).getSentMail();
                for (int i = 0; i < sent.size(); i++) {
                    String mail = sent.get(i);
                    File eml = new File("target", "sent-" + (i + 1) + ".eml");
                    java.nio.file.Files.writeString(eml.toPath(), mail,
                            java.nio.charset.StandardCharsets.ISO_8859_1);
                    System.out.println("sent by stubs/eas (" + eml + ", MIME-Version x"
                            + java.util.regex.Pattern.compile("(?m)^MIME-Version:")
                                    .matcher(mail).results().count() + ", "
                            + (mail.replace("\r\n", "").contains("\n") ? "bare LF" : "CRLF only")
                            + "): " + mail.substring(0, mail.indexOf("\r\n\r\n"))
                            .replace("\r\n", " | "));
                    printPart(new jakarta.mail.internet.MimeMessage(jakarta.mail.Session
                            .getInstance(new java.util.Properties()), new ByteArrayInputStream(
                                    mail.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))));
                }
            }
        }

        Object vendor = app.getSystemService("mot_device_policy");
        if (vendor instanceof com.motorola.motepm.MotDevicePolicyManager) {
            com.motorola.motepm.MotDevicePolicyManager v =
                    (com.motorola.motepm.MotDevicePolicyManager) vendor;
            android.content.ComponentName admin =
                    new android.content.ComponentName(app, MotSecurityPolicy.PolicyAdmin.class);
            System.out.println("vendor policy: admin " + v.isAdminActive(admin)
                    + ", bluetooth " + v.isPolicyAllowed(admin, 9) + ", Wi-Fi "
                    + v.isPolicyAllowed(admin, 1) + ", POP/IMAP " + v.isPolicyAllowed(admin, 8)
                    + ", password recovery " + v.isPasswordRecoveryEnabled(admin)
                    + ", manual sync while roaming " + v.getManualDataSyncinRoaming(admin));
        }
        System.out.println("on security hold: " + held(app));
        for (android.accounts.Account a : android.accounts.AccountManager.get(app).getAccounts()) {
            System.out.println("device account " + a.name + " (" + a.type + ")");
        }
        if (server != null && server.getUser(user[0]).getDevicePassword() != null) {
            System.out.println("recovery password on stubs/eas: "
                    + server.getUser(user[0]).getDevicePassword());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + ", picture " + png);
        print(window);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Puts each .eml on the stand-in's Inbox and in the provider as the Exchange sync leaves it:
     * its headers and importance; an S/MIME one flagged signed (4) or encrypted (8) with no body,
     * which the conversation view has parsed; another with its body (cut to the account's
     * download size, else 20 KB, and then partly loaded), its attachments saved, and marked a
     * meeting request when it holds a text/calendar part.
     */
    private static void putMail(Context app, Account account, ServerUser user, File path)
            throws Exception {
        File[] files = path.isDirectory() ? path.listFiles((d, n) -> n.endsWith(".eml"))
                : new File[] {path};
        java.util.Arrays.sort(files);
        Mailbox inbox = Mailbox.restoreMailboxOfType(app, account.mId, Mailbox.TYPE_INBOX);
        for (File file : files) {
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            MimeMessage mime = new MimeMessage(new ByteArrayInputStream(bytes));
            EmailContent.Message m = new EmailContent.Message();
            m.mAccountKey = account.mId;
            m.mMailboxKey = inbox.mId;
            m.mServerId = user.addMessage(inbox.mServerId,
                    new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1), false);
            m.mSubject = header(mime, "Subject");
            Address[] from = Address.parse(header(mime, "From"));
            m.mFrom = Address.toHeader(from);
            m.mDisplayName = from.length > 0 ? from[0].toFriendly() : "";
            m.mTo = Address.toHeader(Address.parse(header(mime, "To")));
            m.mCc = Address.toHeader(Address.parse(header(mime, "Cc")));
            String date = header(mime, "Date");
            m.mTimeStamp = date.isEmpty() ? file.lastModified()
                    : new jakarta.mail.internet.MailDateFormat().parse(date).getTime();
            String importance = header(mime, "Importance").toLowerCase();
            m.mImportance = importance.equals("high") ? 2 : importance.equals("low") ? 0 : 1;
            m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            String type = mime.getMimeType().toLowerCase();
            String smimeType = String.valueOf(
                    MimeUtility.getHeaderParameter(mime.getContentType(), "smime-type"));
            if (type.equals("multipart/signed") || type.endsWith("pkcs7-mime")) {
                m.mSmimeFlags = smimeType.equalsIgnoreCase("enveloped-data") ? 8 : 4;
                m.save(app);
                continue;
            }
            ArrayList<Part> viewables = new ArrayList<>();
            ArrayList<Part> attachments = new ArrayList<>();
            MimeUtility.collectParts(mime, viewables, attachments);
            ConversionUtilities.BodyFieldData body = ConversionUtilities.parseBodyFields(viewables);
            int limit = account.mDownloadSize > 0 ? account.mDownloadSize : 20480;
            m.mText = cut(body.textContent, limit);
            m.mHtml = cut(body.htmlContent, limit);
            if (m.mText != body.textContent || m.mHtml != body.htmlContent) {
                m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
            }
            m.mSnippet = body.snippet;
            m.mFlagAttachment = !attachments.isEmpty();
            for (Part part : attachments) {
                if (part.getMimeType().equalsIgnoreCase("text/calendar")) {
                    m.mFlags |= EmailContent.Message.FLAG_INCOMING_MEETING_INVITE;
                }
            }
            m.save(app);
            for (Part part : attachments) {
                EmailContent.Attachment a = new EmailContent.Attachment();
                a.mMessageKey = m.mId;
                a.mAccountKey = account.mId;
                a.mMimeType = part.getMimeType();
                a.mFileName = MimeUtility.getHeaderParameter(part.getContentType(), "name");
                if (a.mFileName == null && part.getDisposition() != null) {
                    a.mFileName = MimeUtility.getHeaderParameter(part.getDisposition(), "filename");
                }
                a.save(app);
                Uri uri = AttachmentUtilities.getAttachmentUri(account.mId, a.mId);
                try (java.io.InputStream in = part.getBody().getInputStream();
                        java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                    a.mSize = in.transferTo(out);
                }
                a.mContentUri = uri.toString();
                a.mUiState = 3;
                a.save(app);
            }
            System.out.println("mail: " + m.mSubject);
        }
    }

    private static String header(MimeMessage mime, String name) throws Exception {
        String[] values = mime.getHeader(name);
        return values == null || values.length == 0 ? ""
                : MimeUtility.unfoldAndDecode(values[0]);
    }

    /** The text cut to limit characters, or the same text when it is shorter. */
    private static String cut(String text, int limit) {
        return text != null && text.length() > limit ? text.substring(0, limit) : text;
    }

    /** Types the stand-in's user and address into the setup screen (Exchange, no SSL), taps Next. */
    private static void fillSetup(Activity activity, String[] user, EasServer server) {
        ((TextView) activity.findViewById(R.id.account_email)).setText(user[0]);
        ((TextView) activity.findViewById(R.id.account_password)).setText(user[1]);
        ((TextView) activity.findViewById(R.id.account_server))
                .setText(server.getHost() + ":" + server.getPort());
        ((RadioGroup) activity.findViewById(R.id.account_protocol)).check(R.id.protocol_eas);
        ((CompoundButton) activity.findViewById(R.id.account_ssl)).setChecked(false);
        activity.findViewById(R.id.next).performClick();
    }

    /** Waits while the setup screen checks or saves, until it shows a result or a dialog. */
    private static void awaitSetup(Activity activity) throws Exception {
        String checking = activity.getString(R.string.account_setup_checking);
        TextView error = activity.findViewById(R.id.account_error);
        for (int i = 0; i < 30 && !activity.isFinishing()
                && checking.equals(error.getText().toString()) && (ShadowDialog.getLatestDialog()
                        == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle();
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            intent.setClassName(app, app.getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name);
        }
        System.out.println("-> " + intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Opens, in turn, the activity that the shown one started last; the device's add-admin
     * screen is the host's (addAdmin). The setup screen gets start.setup's input once.
     */
    private static Activity follow(Activity activity) throws Exception {
        while (true) {
            if (activity instanceof AccountSetupFinal) {
                if (sSetupServer != null) {
                    fillSetup(activity, sSetupUser, sSetupServer);
                    sSetupServer = null;
                }
                awaitSetup(activity);
            }
            Intent next;
            Intent open = null;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (String.valueOf(next.getAction()).endsWith(".ADD_DEVICE_ADMIN")) {
                    addAdmin(next);
                } else {
                    open = next;
                }
            }
            if (open == null) {
                return activity;
            }
            activity = open(open);
        }
    }

    /**
     * The device's add-admin screen: with start.admin the user enables the app's admin (on the
     * vendor's service when the device has it, else on the device), then sets a screen lock.
     */
    private static void addAdmin(Intent request) throws Exception {
        System.out.println("-> device admin requested: " + request.getAction()
                + "; on security hold: " + held(RuntimeEnvironment.getApplication()));
        if (!Boolean.getBoolean("start.admin")) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, MotSecurityPolicy.PolicyAdmin.class);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        dpm.grantPolicy(admin, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        dpm.grantPolicy(admin, DeviceAdminInfo.USES_POLICY_WIPE_DATA);
        Object vendor = app.getSystemService("mot_device_policy");
        if (vendor instanceof com.motorola.motepm.MotDevicePolicyManager) {
            ((com.motorola.motepm.MotDevicePolicyManager) vendor).setActiveAdmin(admin, false);
        } else {
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                    .setComponent(admin));
        }
        settle();
        dpm.setActivePasswordSufficient(true);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
                .setComponent(admin));
        settle();
        System.out.println("device admin enabled, screen lock set");
    }

    /**
     * The device moves to Wi-Fi, mobile data or roaming on mobile data while its sync manager
     * runs the sync of each account that syncs automatically; prints the syncs left running.
     */
    private static void network(Application app, String network) throws Exception {
        android.accounts.Account[] accounts =
                android.accounts.AccountManager.get(app).getAccounts();
        for (android.accounts.Account a : accounts) {
            if (ContentResolver.getSyncAutomatically(a, EmailContent.AUTHORITY)) {
                ContentResolver.requestSync(a, EmailContent.AUTHORITY, new android.os.Bundle());
            }
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                network.equals("wifi") ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(network.equals("roaming"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        for (android.accounts.Account a : accounts) {
            System.out.println(network + ": sync of " + a.name + (ContentResolver.isSyncActive(a,
                    EmailContent.AUTHORITY) ? " running" : " cancelled"));
        }
    }

    /** Prints a sent message's parts: type, Content-ID, file name, and the text of text parts. */
    private static void printPart(jakarta.mail.Part part) throws Exception {
        Object content = part.getContent();
        System.out.println("  part " + part.getContentType().replaceAll("\\s+", " ")
                + (part instanceof jakarta.mail.internet.MimeBodyPart && ((jakarta.mail.internet
                        .MimeBodyPart) part).getContentID() != null ? ", Content-ID "
                        + ((jakarta.mail.internet.MimeBodyPart) part).getContentID() : "")
                + (part.getFileName() != null ? ", " + part.getDisposition() + " "
                        + part.getFileName() : "")
                + (content instanceof String ? ": " + content : ""));
        if (content instanceof jakarta.mail.Multipart) {
            for (int i = 0; i < ((jakarta.mail.Multipart) content).getCount(); i++) {
                printPart(((jakarta.mail.Multipart) content).getBodyPart(i));
            }
        }
    }

    /** The addresses of the accounts on security hold. */
    private static String held(Application app) {
        ArrayList<String> held = new ArrayList<>();
        try (android.database.Cursor c = app.getContentResolver().query(Account.CONTENT_URI,
                new String[] {"emailAddress", "flags"}, null, null, null)) {
            while (c.moveToNext()) {
                if ((c.getInt(1) & Account.FLAGS_SECURITY_HOLD) != 0) {
                    held.add(c.getString(0));
                }
            }
        }
        return held.toString();
    }

    /** Types text into a field; the rich-text body takes it at its cursor, as HTML if it starts with <. */
    private static void type(Application app, View field, String text) throws Exception {
        if (field instanceof RichText) {
            ((RichText) field).insertText(text.startsWith("<")
                    ? com.motorola.email.view.richtext.edit.Xhtml.toSpanned(app, text)
                    : new android.text.SpannedString(text));
        } else {
            ((TextView) field).setText(text);
        }
        settle();
    }

    /**
     * The device's sync manager: a newly requested sync of the start.eas account runs through
     * the app's sync adapter, on a worker thread while the main thread goes on.
     */
    private static void runRequestedSync() throws Exception {
        ShadowContentResolver.Status sync = sSyncAccount == null ? null
                : ShadowContentResolver.getStatus(sSyncAccount, EmailContent.AUTHORITY);
        if (sync != null && sync.syncRequests > sSyncsRun) {
            sSyncsRun = sync.syncRequests;
            Bundle extras = sync.syncExtras;
            EasTestAccount.onWorker(() -> {
                EasTestAccount.sync(RuntimeEnvironment.getApplication(), sSyncAccount, extras);
                return null;
            });
        }
    }

    /** Lets background work finish, the main thread handle its results and started services run. */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EasTestAccount.runServices(RuntimeEnvironment.getApplication());
            runRequestedSync();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    private static boolean tap(View view, String text) throws Exception {
        if (view.isShown() && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView
                && text.equals(((TextView) view).getText().toString()))) {
            for (View v = view; v != null; v = v.getParent() instanceof View
                    ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    settle();
                    return true;
                } else if (v.isClickable()) {
                    v.performClick();
                    settle();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String mark = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (text.length() > 0 || !mark.isEmpty()) {
                System.out.println(mark + text.getText());
            } else if (text.getHint() != null) {
                System.out.println(mark + "(" + text.getHint() + ")");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
