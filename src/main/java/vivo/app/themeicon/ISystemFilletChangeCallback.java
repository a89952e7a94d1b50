/*
 * Binder interface for a one-way callback that passes two ints, a round size and a round denoise
 * value. asInterface returns the local Stub for a binder in this process, or else a Proxy that
 * writes the interface token and the two ints and sends them without waiting for a reply.
 * onTransact on the Stub checks the token and reads the ints in the same order before calling
 * onSystemFilletChanged. A once-only default implementation is called locally when transact
 * returns false.
 */
package vivo.app.themeicon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemFilletChangeCallback extends IInterface {

    /**
     * Empty implementation whose callback ignores both values and whose asBinder is null.
     */
    public static class Default implements ISystemFilletChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onSystemFilletChanged(int roundSize, int roundDenoise) {
        }
    }

    public static abstract class Stub extends Binder implements ISystemFilletChangeCallback {
        public static final String DESCRIPTOR = "vivo.app.themeicon.ISystemFilletChangeCallback";
        /**
         * The one transaction code, shared by Proxy and onTransact.
         */
        public static final int TRANSACTION_onSystemFilletChanged = 1;

        public static class Proxy implements ISystemFilletChangeCallback {
            /**
             * Static fallback, the same object for every Proxy, set only through setDefaultImpl.
             */
            public static ISystemFilletChangeCallback sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onSystemFilletChanged(int roundSize, int roundDenoise) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Written before the arguments, because enforceInterface reads it first on the
                    // receiving side.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(roundSize);
                    _data.writeInt(roundDenoise);
                    // One-way call: no reply is read, and the default implementation is used only
                    // when transact returns false and one is set.
                    if (this.mRemote.transact(Stub.TRANSACTION_onSystemFilletChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onSystemFilletChanged(roundSize, roundDenoise);
                } finally {
                    // Runs on every exit path, so the obtained parcel always goes back to the
                    // pool.
                    _data.recycle();
                }
            }
        }

        /**
         * Can succeed only once; any later call throws, and null with no fallback set returns
         * false.
         */
        public static boolean setDefaultImpl(ISystemFilletChangeCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISystemFilletChangeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local Stub is returned as is, and anything else is wrapped
         * in a Proxy.
         */
        public static ISystemFilletChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISystemFilletChangeCallback)) {
                return new Proxy(obj);
            }
            return (ISystemFilletChangeCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        /**
         * Maps code 1 to its method name and returns null for any other code.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_onSystemFilletChanged:
                    return "onSystemFilletChanged";
                default:
                    return null;
            }
        }

        /**
         * The descriptor query gets DESCRIPTOR as its reply, and other codes fall through to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSystemFilletChanged) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            data.enforceInterface(DESCRIPTOR);
            // roundSize is read first and roundDenoise second, the same order Proxy writes them.
            onSystemFilletChanged(data.readInt(), data.readInt());
            return true;
        }
    }

    void onSystemFilletChanged(int roundSize, int roundDenoise) throws RemoteException;
}
