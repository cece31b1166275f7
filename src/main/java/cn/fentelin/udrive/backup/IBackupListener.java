/*
 * Defines a callback that one process uses to tell another about a backup run: start, the count of
 * differing files, progress, finish, and monitor start and stop. The receiving side extends Stub,
 * whose onTransact unpacks each incoming Binder call and runs the matching method. The calling
 * side gets an instance from Stub.asInterface. That returns the local object in the same process,
 * or else a Proxy that packs arguments into a Parcel, tags it with the descriptor and a
 * transaction code, and sends it. Both sides must agree on the descriptor, the codes and the
 * argument order.
 */
package cn.fentelin.udrive.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupListener extends IInterface {
    void onNotifyBackupStarted() throws RemoteException;

    void onNotifyDifFiles(int numFiles) throws RemoteException;

    /**
     * progress may be null; across processes it travels behind an int flag, so null survives the
     * trip.
     */
    void onNotifyProgress(ProgressEntity progress) throws RemoteException;

    void onNotifyBackupFinished() throws RemoteException;

    void onNotifyMonitorStarted() throws RemoteException;

    void onNotifyMonitorStopped() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements IBackupListener {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact; on a mismatch the receiving side rejects the call.
         */
        private static final String DESCRIPTOR = "cn.fentelin.udrive.backup.IBackupListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface on it returns
            // itself, which lets asInterface skip the proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Cast an IBinder object into an cn.fentelin.udrive.backup.IBackupListener interface,
         * generating a proxy if needed.
         */
        public static IBackupListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same process: calls go straight to the object with no Parcel work.
            if (((iin != null) && (iin instanceof IBackupListener))) {
                return (IBackupListener) iin;
            }
            // Another process, or a binder without this interface attached, gets wrapped so that
            // each call becomes a transaction.
            return new cn.fentelin.udrive.backup.IBackupListener.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token, reads arguments in the order the Proxy wrote them, and
            // calls the method. It then writes an empty exception header, which the Proxy's
            // readException expects first in the reply.
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers a descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onNotifyBackupStarted: {
                    data.enforceInterface(descriptor);
                    this.onNotifyBackupStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyDifFiles: {
                    data.enforceInterface(descriptor);
                    int numFiles;
                    // Read right after the token check, matching the single writeInt the Proxy
                    // makes.
                    numFiles = data.readInt();
                    this.onNotifyDifFiles(numFiles);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyProgress: {
                    data.enforceInterface(descriptor);
                    cn.fentelin.udrive.backup.ProgressEntity progress;
                    // Mirrors the flag the Proxy writes: 1 means an entity follows, 0 means null
                    // was sent.
                    if ((0 != data.readInt())) {
                        progress = cn.fentelin.udrive.backup.ProgressEntity.CREATOR.createFromParcel(data);
                    } else {
                        progress = null;
                    }
                    this.onNotifyProgress(progress);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyBackupFinished: {
                    data.enforceInterface(descriptor);
                    this.onNotifyBackupFinished();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyMonitorStarted: {
                    data.enforceInterface(descriptor);
                    this.onNotifyMonitorStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyMonitorStopped: {
                    data.enforceInterface(descriptor);
                    this.onNotifyMonitorStopped();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to the base Binder handling, so platform-level codes still
            // get answered.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sender side, which turns each method call into a blocking transaction on the remote
         * binder.
         */
        private static class Proxy implements cn.fentelin.udrive.backup.IBackupListener {
            /**
             * Shared by every Proxy, and used only when transact returns false, meaning the
             * receiver did not handle the code.
             */
            public static cn.fentelin.udrive.backup.IBackupListener sDefaultImpl;
            private android.os.IBinder mRemote;

            /**
             * Keeps the remote binder, which asBinder returns, so handing this proxy on passes
             * along the original binder.
             */
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onNotifyBackupStarted() throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call: the thread waits until the receiver's
                    // onTransact returns.
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyBackupStarted, _data, _reply, 0);
                    // A false status means the receiver did not handle the code. If a default
                    // implementation was set, it then handles the call locally, and the empty
                    // reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyBackupStarted();
                        return;
                    }
                    // Rethrows any exception the receiver wrote into the reply; the Stub always
                    // writes none, so this normally just returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyDifFiles(int numFiles) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token so it lines up with the readInt on the receiving
                    // end.
                    _data.writeInt(numFiles);
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyDifFiles, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyDifFiles(numFiles);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyProgress(cn.fentelin.udrive.backup.ProgressEntity progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag goes before the entity so the receiver can rebuild null as
                    // null.
                    if ((progress != null)) {
                        _data.writeInt(1);
                        progress.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyProgress, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyProgress(progress);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyBackupFinished() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyBackupFinished, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyBackupFinished();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyMonitorStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyMonitorStarted, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyMonitorStarted();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyMonitorStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_onNotifyMonitorStopped, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNotifyMonitorStopped();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is kept; later calls, or a null argument, return
         * false and change nothing. The value is static, so it applies to every proxy of this
         * interface in the process.
         */
        public static boolean setDefaultImpl(cn.fentelin.udrive.backup.IBackupListener impl) {
            if (cn.fentelin.udrive.backup.IBackupListener.Stub.Proxy.sDefaultImpl == null && impl != null) {
                cn.fentelin.udrive.backup.IBackupListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static cn.fentelin.udrive.backup.IBackupListener getDefaultImpl() {
            return cn.fentelin.udrive.backup.IBackupListener.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order. Sender and receiver must use
         * the same numbering, or calls land on the wrong method.
         */
        static final int TRANSACTION_onNotifyBackupStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onNotifyDifFiles = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onNotifyProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onNotifyBackupFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onNotifyMonitorStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onNotifyMonitorStopped = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /**
     * Does nothing for every callback and has no binder; it can be given to setDefaultImpl so that
     * unhandled remote calls are quietly dropped.
     */
    class Default implements cn.fentelin.udrive.backup.IBackupListener {
        @Override
        public void onNotifyBackupStarted() throws RemoteException {
        }

        @Override
        public void onNotifyDifFiles(int numFiles) throws RemoteException {
        }

        @Override
        public void onNotifyProgress(cn.fentelin.udrive.backup.ProgressEntity progress) throws RemoteException {
        }

        @Override
        public void onNotifyBackupFinished() throws RemoteException {
        }

        @Override
        public void onNotifyMonitorStarted() throws RemoteException {
        }

        @Override
        public void onNotifyMonitorStopped() throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
