/*
 * Declares the remote calls of the backup service and the binder code that carries them between
 * processes. A caller turns an IBinder into this interface through Stub.asInterface: in the
 * service's own process it gets the Stub itself, and elsewhere it gets a Proxy. The Proxy writes
 * the interface token and the arguments into a Parcel, sends them with a per-method transaction
 * code, and reads back an exception marker and then the result. On the service side, onTransact
 * checks the token, reads the arguments in the same order, calls the subclass's method and writes
 * the reply, so both sides must agree on the codes and the field order.
 */
package cn.fentelin.udrive.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of the backup service (backup.service.BackupService), in the shape aidl generates.
 * Kinds: 0 photo, 1 video, 3 audio, 4 document, 5 WeChat (7 to 10 its sub-kinds), 6 folders.
 */
public interface IBackupService extends IInterface {
    /**
     * The kind travels as a plain int, and the boolean result comes back over the wire as 1 or 0.
     */
    boolean startAutoBackup(int kind) throws RemoteException;

    boolean stopAutoBackup(int kind) throws RemoteException;

    boolean getIsInAutoBackup(int kind) throws RemoteException;

    boolean getIsInBackup(int kind) throws RemoteException;

    /**
     * May return null; across processes a leading int flag encodes whether a ProgressEntity
     * follows.
     */
    ProgressEntity getBackupProgress(int kind) throws RemoteException;

    boolean doFullBackup(int kind) throws RemoteException;

    boolean stopCurrentBackupTask(int kind) throws RemoteException;

    /**
     * The raw map goes through Parcel.writeMap and is rebuilt on the service side as a HashMap, so
     * its keys and values must be types a Parcel can write.
     */
    void modifyMonitorDirectories(int kind, Map map) throws RemoteException;

    /**
     * The entity may be null; the Proxy sends a 0 flag and the Stub passes null through to the
     * implementation.
     */
    void modifyBackupPath(BackupPathEntity entity) throws RemoteException;

    void removeBackupPath() throws RemoteException;

    /**
     * The listener crosses as its binder and is rebuilt on the service side through
     * IBackupListener.Stub.asInterface, so the service receives a binder-backed object, not the
     * caller's instance.
     */
    void registerListener(int kind, IBackupListener listener) throws RemoteException;

    void unregisterListener(int kind, IBackupListener listener) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBackupService {
        /**
         * Written as the interface token by every Proxy call and checked by every Stub case, so
         * both processes must use exactly this string.
         */
        private static final String DESCRIPTOR = "cn.fentelin.udrive.backup.IBackupService";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it in the same
            // process, which lets asInterface skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder into an IBackupService, making a proxy when the binder is remote.
         */
        public static IBackupService asInterface(IBinder obj) {
            // A null binder gives a null service rather than a Proxy with nothing to call.
            if (obj == null) {
                return null;
            }
            // Returns non-null only when the binder belongs to a Stub living in this process; a
            // remote binder yields null here and falls through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBackupService) {
                return (IBackupService) iin;
            }
            return new IBackupService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case below uses this same descriptor, checks it first, and then reads fields in
            // the order the Proxy wrote them.
            String descriptor = DESCRIPTOR;
            switch (code) {
                // The framework's interface query is answered with the descriptor and needs no
                // token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_startAutoBackup: {
                    // Parcel.enforceInterface throws SecurityException when the caller's token is
                    // not DESCRIPTOR, so a mismatched client never reaches the implementation.
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.startAutoBackup(kind);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopAutoBackup: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.stopAutoBackup(kind);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIsInAutoBackup: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.getIsInAutoBackup(kind);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIsInBackup: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.getIsInBackup(kind);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getBackupProgress: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    ProgressEntity _result = this.getBackupProgress(kind);
                    reply.writeNoException();
                    // A presence flag comes first (1 then the fields, or 0 alone); the Proxy reads
                    // the same flag to decide whether to call ProgressEntity.CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_doFullBackup: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.doFullBackup(kind);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopCurrentBackupTask: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    boolean _result = this.stopCurrentBackupTask(kind);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_modifyMonitorDirectories: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    // Read with the Stub's class loader so that Parcelable values written by the
                    // Proxy's writeMap can be rebuilt here.
                    Map map = data.readHashMap(getClass().getClassLoader());
                    this.modifyMonitorDirectories(kind, map);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_modifyBackupPath: {
                    data.enforceInterface(descriptor);
                    BackupPathEntity entity;
                    // A flag of 1 means the entity's fields follow; 0 means the caller passed
                    // null.
                    if (0 != data.readInt()) {
                        entity = BackupPathEntity.CREATOR.createFromParcel(data);
                    } else {
                        entity = null;
                    }
                    this.modifyBackupPath(entity);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeBackupPath: {
                    data.enforceInterface(descriptor);
                    this.removeBackupPath();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    // The listener arrives as a strong binder and is wrapped through
                    // IBackupListener.Stub.asInterface before the implementation sees it.
                    IBackupListener listener = IBackupListener.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(kind, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(descriptor);
                    int kind = data.readInt();
                    // Wrapped the same way as in registerListener, so the object handed to
                    // unregisterListener is rebuilt from the binder rather than being the object
                    // registerListener received.
                    IBackupListener listener = IBackupListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(kind, listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBackupService {
            /**
             * The remote service's binder; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this Proxy, so the Proxy itself can be passed
                // back through another binder call.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean startAutoBackup(int kind) throws RemoteException {
                // Both parcels come from the platform's pool and must be recycled in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // The token goes first and the kind second, in the order the Stub's matching
                    // case reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    // Flags 0 make this a blocking two-way call: transact returns only once the
                    // service has written its reply.
                    mRemote.transact(TRANSACTION_startAutoBackup, _data, _reply, 0);
                    // Rethrows on this side an exception the Stub wrote into the reply; otherwise
                    // it consumes the no-exception marker so the next read gets the result.
                    _reply.readException();
                    // Reverses the Stub's 1/0 encoding: for example a reply of 1 returns true and
                    // 0 returns false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean stopAutoBackup(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_stopAutoBackup, _data, _reply, 0);
                    _reply.readException();
                    // Same shape as startAutoBackup; only the transaction code differs, and that
                    // code selects which Stub case runs.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getIsInAutoBackup(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_getIsInAutoBackup, _data, _reply, 0);
                    _reply.readException();
                    // The answer comes from the service process at call time; it can go stale as
                    // soon as the call returns.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getIsInBackup(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_getIsInBackup, _data, _reply, 0);
                    _reply.readException();
                    // A blocking round trip per query, like the other Proxy calls here.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ProgressEntity getBackupProgress(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ProgressEntity _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_getBackupProgress, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by the Stub; 0 gives null, so callers must
                    // handle a missing progress.
                    if (0 != _reply.readInt()) {
                        _result = ProgressEntity.CREATOR.createFromParcel(_reply);
                    } else {
                        // Null here means the service returned null, not that the call failed; a
                        // failure surfaces as an exception from readException.
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean doFullBackup(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_doFullBackup, _data, _reply, 0);
                    _reply.readException();
                    // The boolean result comes back in the same 1/0 form as the other calls.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean stopCurrentBackupTask(int kind) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    mRemote.transact(TRANSACTION_stopCurrentBackupTask, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the 1/0 reply the same way as startAutoBackup.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void modifyMonitorDirectories(int kind, Map map) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    // Written after the kind, matching the Stub's read order: kind first, then the
                    // map through readHashMap.
                    _data.writeMap(map);
                    mRemote.transact(TRANSACTION_modifyMonitorDirectories, _data, _reply, 0);
                    // There is no return value, but the reply is still read so that exceptions
                    // from the service reach the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void modifyBackupPath(BackupPathEntity entity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the Stub's flag: 1 and the entity's fields, or 0 for null.
                    if (entity != null) {
                        _data.writeInt(1);
                        // Flags 0 rather than PARCELABLE_WRITE_RETURN_VALUE because this is an
                        // argument, not a return value.
                        entity.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_modifyBackupPath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeBackupPath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token; the Stub reads no arguments for this code.
                    mRemote.transact(TRANSACTION_removeBackupPath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerListener(int kind, IBackupListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    // A null listener is sent as a null binder instead of throwing here.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(int kind, IBackupListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    // Sends the listener's binder, the same way registerListener does.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction codes are consecutive offsets from IBinder.FIRST_CALL_TRANSACTION, which is
         * 1; for example doFullBackup is 1 + 5 = 6. Changing an offset on one side only would send
         * calls to the wrong method.
         */
        static final int TRANSACTION_startAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getIsInAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getIsInBackup = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getBackupProgress = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_doFullBackup = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stopCurrentBackupTask = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_modifyMonitorDirectories = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_modifyBackupPath = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_removeBackupPath = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        /**
         * The highest code; a new method needs the next offset on both the Proxy and the Stub
         * side.
         */
        static final int TRANSACTION_unregisterListener = (IBinder.FIRST_CALL_TRANSACTION + 11);
    }
}
