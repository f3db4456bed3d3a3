/*
 * Client-side wrapper that binds to MotoExchangeService and turns each interface call into a
 * blocking request. getInstance aims the intent at that service class in the caller's own package.
 * Each method queues a ProxyTask with setTask. Once ServiceProxy connects, onConnected stores the
 * remote interface in mService, the task calls through it, and waitForCompletion blocks until the
 * task ends. An anonymous task cannot return a value, so results travel back through the fields
 * mReturn and mOoo, which the caller reads after waiting.
 */
package com.motorola.exchange.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.emailcommon.service.ServiceProxy;
import com.motorola.emailcommon.service.OutOfOfficeSettings;

import java.util.List;

public class MotoExchangeServiceProxy extends ServiceProxy implements IMotoExchangeService {
    /**
     * Holds the last int result. It starts at -1 and is overwritten only when a task reaches its
     * assignment; otherwise the previous value is returned.
     */
    private Integer mReturn = -1;
    private IMotoExchangeService mService;
    private OutOfOfficeSettings mOoo;

    public MotoExchangeServiceProxy(Context _context, Intent _intent) {
        super(_context, _intent);
    }

    public static MotoExchangeServiceProxy getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(),
                "com.motorola.exchange.service.MotoExchangeService");
        // Passing the application context keeps the proxy from referencing a shorter-lived caller
        // context such as an Activity.
        return new MotoExchangeServiceProxy(context.getApplicationContext(), intent);
    }

    @Override
    public int validateCertificate(final long accountId, final List<String> certificateChain,
            final List<String> certificates) {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.validateCertificate(accountId, certificateChain, certificates);
            }
        }, "validateCertificate");
        // Integer.MAX_VALUE is the largest int timeout, so waitForCompletion waits as long as
        // ServiceProxy allows rather than giving up early.
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }

    @Override
    public void parseSmimeMessage(final long messageId) {
         // This is the only method that calls neither setTimeout nor waitForCompletion, and it
         // returns no result.
         setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.parseSmimeMessage(messageId);
            }
        }, "parseSmimeMessage");

    }

    @Override
    public void onConnected(IBinder binder) {
         // Tasks call through mService, so they depend on this assignment having happened once the
         // service is bound.
         mService = IMotoExchangeService.Stub.asInterface(binder);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public int setOofSettings(final OutOfOfficeSettings outOfOfficeSettings)
            throws RemoteException {
         setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
              mReturn = mService.setOofSettings(outOfOfficeSettings);
            }
        }, "oofTurnOn");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }

    @Override
    public OutOfOfficeSettings getOofSettings(final long accountId)
            throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
              mOoo = mService.getOofSettings(accountId);
            }
        }, "oofSettingRetrival");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        // mOoo is returned as the last task left it, and it is null if no task has ever set it.
        return mOoo;
    }

    @Override
    public int sendRecoveryPassword(final long accountId, final String recoveryPassword) {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.sendRecoveryPassword(accountId, recoveryPassword);
            }
        }, "sendRecoveryPassword");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }

    @Override
    public int createFolder(final long accountId, final long parentFolderId, final String name)
            throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.createFolder(accountId, parentFolderId, name);
            }
        }, "createFolder");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }

    @Override
    public int deleteFolder(final long accountId, final long folderId) throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.deleteFolder(accountId, folderId);
            }
        }, "deleteFolder");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }

    @Override
    public int renameFolder(final long accountId, final long folderId, final String newName)
            throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.renameFolder(accountId, folderId, newName) ;
            }
        }, "renameFolder");
        setTimeout(Integer.MAX_VALUE);
        waitForCompletion();
        return mReturn;
    }
};
