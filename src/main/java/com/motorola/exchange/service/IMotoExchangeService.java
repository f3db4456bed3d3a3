/*
 * Carries eight account calls across a process boundary: out-of-office get and set, S/MIME
 * parsing, certificate checks, folder create, delete and rename, and the recovery password. On the
 * caller's side, Proxy writes the interface token and the arguments into a Parcel and transacts
 * with a numbered code. On the service side, Stub.onTransact reads the same values in the same
 * order, runs its own implementation and writes a status, then a result. Both sides must agree on
 * every code and every argument order. A nullable settings object travels behind an int flag of 1
 * or 0.
 */
package com.motorola.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.emailcommon.service.OutOfOfficeSettings;

import java.util.List;

/**
 * The binder interface of MotoExchangeService, written out as the AIDL compiler would: Stub is
 * the service side, Stub.asInterface gives callers the local object or a Proxy over the binder.
 */
public interface IMotoExchangeService extends IInterface {

    int setOofSettings(OutOfOfficeSettings outOfOfficeSettings) throws RemoteException;

    OutOfOfficeSettings getOofSettings(long accountId) throws RemoteException;

    void parseSmimeMessage(long messageId) throws RemoteException;

    int validateCertificate(long accountId, List<String> certificateChain,
            List<String> certificates) throws RemoteException;

    int createFolder(long accountId, long parentFolderId, String name) throws RemoteException;

    int deleteFolder(long accountId, long folderId) throws RemoteException;

    int renameFolder(long accountId, long folderId, String newName) throws RemoteException;

    int sendRecoveryPassword(long accountId, String recoveryPassword) throws RemoteException;

    abstract class Stub extends Binder implements IMotoExchangeService {
        static final String DESCRIPTOR = "com.motorola.exchange.service.IMotoExchangeService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, and Proxy sends the same constants. A
         * new call added after RECOVERY_PASSWORD also needs the range check in onTransact widened.
         */
        static final int SET_OOF = FIRST_CALL_TRANSACTION;
        static final int GET_OOF = FIRST_CALL_TRANSACTION + 1;
        static final int PARSE_SMIME = FIRST_CALL_TRANSACTION + 2;
        static final int VALIDATE_CERT = FIRST_CALL_TRANSACTION + 3;
        static final int CREATE_FOLDER = FIRST_CALL_TRANSACTION + 4;
        static final int DELETE_FOLDER = FIRST_CALL_TRANSACTION + 5;
        static final int RENAME_FOLDER = FIRST_CALL_TRANSACTION + 6;
        static final int RECOVERY_PASSWORD = FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder belongs to this process, queryLocalInterface returns the Stub itself, so
         * calls become plain Java calls with no parceling. Otherwise the calls are wrapped in a
         * Proxy.
         */
        public static IMotoExchangeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMotoExchangeService) {
                return (IMotoExchangeService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answers the framework's request for the interface name before any token check, since
            // that request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this service's range go to Binder's own handling. Inside the range,
            // every code up to RECOVERY_PASSWORD has a case, which lets the default case stand for
            // RECOVERY_PASSWORD alone.
            if (code < SET_OOF || code > RECOVERY_PASSWORD) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token that Proxy.start wrote, so a parcel meant for another interface is
            // refused before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case SET_OOF: {
                    // A leading 0 means the caller sent null, and setOofSettings then receives
                    // null. Otherwise the settings follow the flag.
                    final OutOfOfficeSettings s = data.readInt() != 0
                            ? OutOfOfficeSettings.CREATOR.createFromParcel(data) : null;
                    // The status is written before the result, because Proxy.call consumes it with
                    // readException before reading the int.
                    reply.writeNoException();
                    reply.writeInt(setOofSettings(s));
                    return true;
                }
                case GET_OOF: {
                    final OutOfOfficeSettings s = getOofSettings(data.readLong());
                    reply.writeNoException();
                    // Mirrors the flag of SET_OOF in the other direction: 1 followed by the
                    // settings, or just 0 for null.
                    if (s != null) {
                        reply.writeInt(1);
                        s.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Writes nothing to the reply, matching the one-way send in
                // Proxy.parseSmimeMessage, which passes no reply parcel.
                case PARSE_SMIME:
                    parseSmimeMessage(data.readLong());
                    return true;
                case VALIDATE_CERT: {
                    // Reads the account id, the chain and then the certificates, the same order in
                    // which Proxy.validateCertificate writes them.
                    final long accountId = data.readLong();
                    final List<String> chain = data.createStringArrayList();
                    final int r = validateCertificate(accountId, chain,
                            data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case CREATE_FOLDER: {
                    final int r = createFolder(data.readLong(), data.readLong(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case DELETE_FOLDER: {
                    final int r = deleteFolder(data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case RENAME_FOLDER: {
                    final int r = renameFolder(data.readLong(), data.readLong(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                // Reached only by RECOVERY_PASSWORD, because the range check has already passed
                // every smaller code to a case above.
                default: {
                    final int r = sendRecoveryPassword(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
            }
        }

        /** A caller's side of the interface over a binder in another process. */
        private static class Proxy implements IMotoExchangeService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Runs one call; the reply parcel is handed back positioned after the status. */
            private Parcel call(int code, Parcel data, boolean oneway) throws RemoteException {
                // A one-way call gets no reply parcel and returns null, so only the one-way call
                // in parseSmimeMessage may ignore the return value.
                final Parcel reply = oneway ? null : Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, oneway ? FLAG_ONEWAY : 0);
                    if (reply != null) {
                        // Rethrows on this side any exception that the service reported in the
                        // status written by writeNoException.
                        reply.readException();
                    }
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    // On failure the reply is recycled here, because the caller never receives it.
                    if (reply != null) {
                        reply.recycle();
                    }
                    throw e;
                } finally {
                    // call owns the data parcel and recycles it whether the call succeeds or
                    // fails, so callers must not touch the data parcel after passing it in.
                    data.recycle();
                }
            }

            private static Parcel start() {
                final Parcel data = Parcel.obtain();
                // Every request starts with the token that onTransact checks with
                // enforceInterface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                final Parcel reply = call(code, data, false);
                try {
                    // Reads the int that follows the status, then recycles the reply, which call
                    // left for its caller to release.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int setOofSettings(OutOfOfficeSettings s) throws RemoteException {
                final Parcel data = start();
                // Writes the same null flag that the SET_OOF case reads.
                if (s != null) {
                    data.writeInt(1);
                    s.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return callInt(SET_OOF, data);
            }

            @Override
            public OutOfOfficeSettings getOofSettings(long accountId) throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                final Parcel reply = call(GET_OOF, data, false);
                try {
                    return reply.readInt() != 0
                            ? OutOfOfficeSettings.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void parseSmimeMessage(long messageId) throws RemoteException {
                final Parcel data = start();
                data.writeLong(messageId);
                // Sent one-way, so the method returns without waiting for the service, and no
                // result or exception comes back.
                call(PARSE_SMIME, data, true);
            }

            @Override
            public int validateCertificate(long accountId, List<String> certificateChain,
                    List<String> certificates) throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                // Written in the order that the VALIDATE_CERT case reads: the chain before the
                // certificates.
                data.writeStringList(certificateChain);
                data.writeStringList(certificates);
                return callInt(VALIDATE_CERT, data);
            }

            @Override
            public int createFolder(long accountId, long parentFolderId, String name)
                    throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                data.writeLong(parentFolderId);
                data.writeString(name);
                return callInt(CREATE_FOLDER, data);
            }

            @Override
            public int deleteFolder(long accountId, long folderId) throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                data.writeLong(folderId);
                return callInt(DELETE_FOLDER, data);
            }

            @Override
            public int renameFolder(long accountId, long folderId, String newName)
                    throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                data.writeLong(folderId);
                data.writeString(newName);
                return callInt(RENAME_FOLDER, data);
            }

            @Override
            public int sendRecoveryPassword(long accountId, String recoveryPassword)
                    throws RemoteException {
                final Parcel data = start();
                data.writeLong(accountId);
                data.writeString(recoveryPassword);
                return callInt(RECOVERY_PASSWORD, data);
            }
        }
    }
}
