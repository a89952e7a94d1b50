/*
 * Binder interface for a one-way callback that passes a single int, the scale size. Callers turn a
 * binder into an instance with asInterface, which returns the local Stub or wraps a remote binder
 * in a Proxy. Proxy writes the interface token and the int and sends them without a reply, and
 * onTransact checks the token before reading the int back. If transact returns false, the call
 * goes to a default implementation that can be set once per process.
 */
package vivo.app.themeicon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemFontSizeChangeCallback extends IInterface {

    /**
     * Callback that does nothing, with no binder behind it.
     */
    public static class Default implements ISystemFontSizeChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onSystemFontSizeChanged(int scaleSize) {
        }
    }

    public static abstract class Stub extends Binder implements ISystemFontSizeChangeCallback {
        public static final String DESCRIPTOR = "vivo.app.themeicon.ISystemFontSizeChangeCallback";
        /**
         * Transaction code 1 is the only call this interface carries.
         */
        public static final int TRANSACTION_onSystemFontSizeChanged = 1;

        public static class Proxy implements ISystemFontSizeChangeCallback {
            /**
             * Static fallback used by every Proxy; it stays null until setDefaultImpl stores one.
             */
            public static ISystemFontSizeChangeCallback sDefaultImpl;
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

            public void onSystemFontSizeChanged(int scaleSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // onTransact checks this token with enforceInterface before it reads
                    // scaleSize.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(scaleSize);
                    // No reply parcel is passed and FLAG_ONEWAY is set, so the call returns
                    // without waiting for the receiver; the fallback runs only on a false result.
                    if (this.mRemote.transact(Stub.TRANSACTION_onSystemFontSizeChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onSystemFontSizeChanged(scaleSize);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Throws once a fallback has been stored; null with none stored returns false and changes
         * nothing.
         */
        public static boolean setDefaultImpl(ISystemFontSizeChangeCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISystemFontSizeChangeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub directly for a binder in this process, a Proxy for any other binder,
         * and null for null.
         */
        public static ISystemFontSizeChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISystemFontSizeChangeCallback)) {
                return new Proxy(obj);
            }
            return (ISystemFontSizeChangeCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        /**
         * Returns the method name for code 1 and null for every other code.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_onSystemFontSizeChanged:
                    return "onSystemFontSizeChanged";
                default:
                    return null;
            }
        }

        /**
         * Replies to the descriptor query with DESCRIPTOR and sends other unknown codes to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSystemFontSizeChanged) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the one int that Proxy wrote and hands it to the implementation.
            onSystemFontSizeChanged(data.readInt());
            return true;
        }
    }

    void onSystemFontSizeChanged(int scaleSize) throws RemoteException;
}
