package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.eas.EasFolderSync;
import com.android.exchange.service.EmailSyncAdapterService;
import com.motorola.exchange.service.MotoExchangeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * The Exchange fixture that the tests and the start command share: an account on the server
 * stand-in (stubs/eas), its folder sync, the app's MotoExchangeService bound as the host binds
 * it, Outbox mail and its sync through the app's sync adapter, and singletons dropped.
 */
public final class EasTestAccount {
    private EasTestAccount() {
    }

    /** An account, not saved yet, whose incoming server is 127.0.0.1 at port. */
    public static Account account(String protocol, String address, String password, int port) {
        HostAuth recv = new HostAuth();
        recv.setConnection(protocol, "127.0.0.1", port, 0);
        recv.setLogin(address, password);
        Account account = new Account();
        account.mEmailAddress = address;
        account.mHostAuthRecv = recv;
        return account;
    }

    /** The account's folder sync against the stand-in, which succeeds. */
    public static void syncFolders(Context context, Account account) {
        assertEquals(1, new EasFolderSync(context, account).performOperation());
    }

    /** Binds the app's MotoExchangeService for Robolectric; connectDirectly: no main loop. */
    public static void bindExchangeService(Context context, boolean connectDirectly) {
        Intent intent = new Intent(context, MotoExchangeService.class);
        ShadowApplication app = shadowOf((Application) context);
        app.setComponentNameAndServiceForBindService(intent.getComponent(), Robolectric
                .buildService(MotoExchangeService.class, intent).create().get().onBind(intent));
        if (connectDirectly) {
            app.setBindServiceCallsOnServiceConnectedDirectly(true);
        }
    }

    /** A complete message from the account, saved in its Outbox. */
    public static EmailContent.Message outboxMessage(Context context, Account account, String to,
            String subject, String text, int smimeFlags) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = outbox(context, account).mId;
        m.mFrom = account.mEmailAddress;
        m.mTo = to;
        m.mSubject = subject;
        m.mText = text;
        m.mSmimeFlags = smimeFlags;
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        m.save(context);
        return m;
    }

    /** The account's Outbox sync, as the device's sync manager runs it. */
    public static void syncOutbox(Context context, Account account) {
        sync(context, new android.accounts.Account(account.mEmailAddress, "com.android.exchange"),
                Mailbox.createSyncBundle(outbox(context, account).mId));
    }

    /** The device's sync manager's part: the sync run through the app's sync adapter. */
    public static void sync(Context context, android.accounts.Account am, Bundle extras) {
        new EmailSyncAdapterService.SyncAdapterImpl(context).onPerformSync(am, extras,
                EmailContent.AUTHORITY, null, new SyncResult());
    }

    /**
     * Runs the IntentServices that the app started, in turn, as the device runs them: each on a
     * worker thread while the main thread goes on handling its messages.
     */
    public static void runServices(Application app) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                IntentService service = Robolectric.buildService(
                        c.asSubclass(IntentService.class), intent).create().get();
                Intent started = intent;
                onWorker(() -> handle.invoke(service, started));
            }
        }
    }

    /**
     * Runs work on a worker thread, as the device runs it off the main thread, while the main
     * thread goes on handling its messages; throws what the work threw.
     */
    public static void onWorker(Callable<?> work) throws Exception {
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                work.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * The device's "Add account" for an account type: binds the app's authenticator service
     * declared for the type and answers the intent that its addAccount gives.
     */
    public static Intent addAccount(Application app, String type) throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        for (ResolveInfo info : pm.queryIntentServices(new Intent(
                AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm,
                    AccountManager.AUTHENTICATOR_META_DATA_NAME);
            while (xml.next() != XmlResourceParser.START_TAG) {
                continue;
            }
            if (type.equals(xml.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "accountType"))) {
                Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                        .setClassName(app, info.serviceInfo.name);
                Bundle[] result = new Bundle[1];
                IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(
                        Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind)
                        .create().get().onBind(bind)).addAccount(
                                new IAccountAuthenticatorResponse.Stub() {
                                    @Override
                                    public void onResult(Bundle value) {
                                        result[0] = value;
                                    }

                                    @Override
                                    public void onRequestContinued() {
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                    }
                                }, type, null, null, new Bundle());
                return result[0].getParcelable(AccountManager.KEY_INTENT);
            }
        }
        return null;
    }

    /** Drops a process singleton (its sInstance): the next use starts as in a new app. */
    public static void resetSingleton(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Mailbox outbox(Context context, Account account) {
        return Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_OUTBOX);
    }
}
