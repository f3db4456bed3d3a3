/*
 * Runs as a bound Android service whose binder implements IMotoExchangeService and turns each
 * remote call into an Exchange operation built with the application context. Out-of-office,
 * certificate and recovery-password calls each hand off to one operation object and return its
 * result. The three folder calls share one sequence: configure a builder, build, perform, commit
 * only on FOLDER_STATUS_OK, and report -1 if any step throws. S/MIME parsing is guarded by the
 * static sSmimeSet, locked on itself, so the same message id is never parsed twice at once.
 */
package com.motorola.exchange.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.mail.utils.LogUtils;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.exchange.eas.EasDevicePasswordSettings;
import com.motorola.exchange.eas.EasFolder;
import com.motorola.exchange.eas.EasFolderCreateOperation;
import com.motorola.exchange.eas.EasFolderDeleteOperation;
import com.motorola.exchange.eas.EasFolderUpdateOperation;
import com.motorola.exchange.eas.EasOofGetOperation;
import com.motorola.exchange.eas.EasOofSetOperation;
import com.motorola.exchange.eas.EasValidateCertOperation;
import com.motorola.exchange.smime.SmimeParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MotoExchangeService extends Service {
    /**
     * One stub instance serves every client, and its methods can be entered from several threads
     * at once. Only the shared S/MIME set needs a lock, because every other method keeps its state
     * in a fresh operation object.
     */
    private IBinder mBinder = new IMotoExchangeService.Stub() {

        @Override
        public int setOofSettings(OutOfOfficeSettings outOfOfficeSettings) {
            EasOofSetOperation op = new EasOofSetOperation(getApplicationContext(), outOfOfficeSettings);
            return op.performOperation();
        }

        @Override
        public OutOfOfficeSettings getOofSettings(long accountId) {
            EasOofGetOperation op = new EasOofGetOperation(getApplicationContext(), accountId);
            return op.performOofGetOperation();
        }

        @Override
        public void parseSmimeMessage(long messageId) {
            // The check and the insert happen under one lock, so two concurrent calls for id 42
            // cannot both see it absent. The second call logs a warning and returns at once,
            // without waiting for the first parse.
            synchronized(sSmimeSet) {
                if (sSmimeSet.contains(messageId)) {
                    LogUtils.w(LogUtils.TAG, messageId +
                            "is already being processed");
                    return;
                } else {
                    sSmimeSet.add(messageId);
                }
            }
            // Parsing runs outside the lock so different messages can be parsed at the same time.
            // The id is removed even if parse throws, so a later call can parse it again.
            try {
                SmimeParser.parse(getApplicationContext(), messageId);
            } finally {
                synchronized (sSmimeSet) {
                    sSmimeSet.remove(messageId);
                }
            }
        }

        @Override
        public int validateCertificate(long accountId,
                List<String> certificateChain, List<String> certificates) {
            EasValidateCertOperation operation = EasValidateCertOperation.getNewInstance(
                    getApplicationContext(), accountId);
            return operation.validateCertificate(certificateChain, certificates);
        }

        @Override
        public int createFolder(long accountId, long parentFolderId, String name)
                    throws RemoteException {
             // Building happens inside the try below, so an exception from build() is also caught
             // and becomes -1.
             EasFolderCreateOperation.Builder builder = new EasFolderCreateOperation.Builder(
                     getApplicationContext(), accountId);
             builder.setName(name);
             builder.setParentFolder(parentFolderId);
             // -1 when building, performing or committing throws, because the exception is
             // swallowed and only this code reaches the caller.
             int ret = -1;
             try {
                 EasFolderCreateOperation op = builder.build();
                 ret = op.performOperation();
                 // commit() runs only after FOLDER_STATUS_OK. Any other status from
                 // performOperation is returned to the caller unchanged, with nothing committed.
                 if (EasFolder.FOLDER_STATUS_OK == ret) {
                     op.commit();
                 }
             } catch (Exception e) {
                 ret = -1;
             }
             return ret;
        }

        @Override
        public int deleteFolder(long accountId, long folderId) throws RemoteException {
            com.motorola.exchange.eas.EasFolderDeleteOperation.Builder builder
                    = new com.motorola.exchange.eas.EasFolderDeleteOperation
                    .Builder(getApplicationContext(), accountId);
            builder.setFolder(folderId);
            // Uses the same build, perform and commit-on-OK sequence as createFolder, with -1 for
            // any thrown exception.
            int ret = -1;
            try {
                EasFolderDeleteOperation op = builder.build();
                ret = op.performOperation();
                if (EasFolder.FOLDER_STATUS_OK == ret) {
                    op.commit();
                }
            } catch (Exception e) {
                ret = -1;
            }
            return ret;
        }

        @Override
        public int renameFolder(long accountId, long folderId, String newName)
                throws RemoteException {
            com.motorola.exchange.eas.EasFolderUpdateOperation.Builder builder
                    = new com.motorola.exchange.eas.EasFolderUpdateOperation
                        .Builder(getApplicationContext(), accountId);
            builder.setName(newName);
            builder.setFolder(folderId);
            int ret = -1;
            try {
                EasFolderUpdateOperation op = builder.build();
                ret = op.performOperation();
                if (EasFolder.FOLDER_STATUS_OK == ret) {
                    op.commit();
                }
            } catch (Exception e) {
                ret = -1;
            }
            return ret;
        }

        @Override
        public int sendRecoveryPassword(long accountId, String recoveryPassword) {
            EasDevicePasswordSettings easRecoveryPasswdSetting = new EasDevicePasswordSettings(
                                            getApplicationContext(), accountId);
            // Unlike the folder calls, nothing here catches exceptions, so whatever
            // sendRecoveryPassword throws leaves this method.
            return easRecoveryPasswdSetting.sendRecoveryPassword(recoveryPassword);
        }

    };

    /**
     * The set is static, so the ids of messages being parsed are shared by every service instance
     * in the process. It holds boxed Long ids, which compare by value, and is guarded by
     * synchronizing on the set itself.
     */
    private static final Set sSmimeSet = new HashSet();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub.
        return mBinder;
    }

}
