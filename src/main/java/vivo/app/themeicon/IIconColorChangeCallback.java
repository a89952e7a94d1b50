/*
 * Binder interface for a one-way callback that reports an icon colour change: a mode, three colour
 * ints and two flags. Stub is the receiving side, and asInterface gives callers either the local
 * Stub or a Proxy over a remote binder. Proxy writes the interface token and then the six
 * arguments as ints in a fixed order, with booleans as 1 or 0, and sends them without waiting for
 * a reply. onTransact reads them back in that same order, so any change to the argument list has
 * to be made on both sides.
 */
package vivo.app.themeicon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIconColorChangeCallback extends IInterface {

    /**
     * No-op implementation; asBinder returns null, so it is not tied to any binder.
     */
    public static class Default implements IIconColorChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onIconColorChanged(int mode, int backColor, int foreColor, int mainColor, boolean enabled, boolean changed) {
        }
    }

    public static abstract class Stub extends Binder implements IIconColorChangeCallback {
        public static final String DESCRIPTOR = "vivo.app.themeicon.IIconColorChangeCallback";
        /**
         * The only transaction code this interface handles.
         */
        public static final int TRANSACTION_onIconColorChanged = 1;

        public static class Proxy implements IIconColorChangeCallback {
            /**
             * Process-wide local fallback that Proxy calls when transact returns false;
             * setDefaultImpl sets it at most once.
             */
            public static IIconColorChangeCallback sDefaultImpl;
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

            public void onIconColorChanged(int mode, int backColor, int foreColor, int mainColor, boolean enabled, boolean changed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token is checked by enforceInterface in onTransact before any argument
                    // is read.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(mode);
                    _data.writeInt(backColor);
                    _data.writeInt(foreColor);
                    _data.writeInt(mainColor);
                    // A boolean goes over as 1 or 0, and the receiver treats any nonzero int as
                    // true.
                    _data.writeInt(enabled ? 1 : 0);
                    _data.writeInt(changed ? 1 : 0);
                    // FLAG_ONEWAY means the call does not wait for the receiver and gets no reply
                    // parcel; the fallback runs only when transact returns false and a default
                    // implementation is set.
                    if (this.mRemote.transact(Stub.TRANSACTION_onIconColorChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onIconColorChanged(mode, backColor, foreColor, mainColor, enabled, changed);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Throws once a fallback is already set, even when impl is null; with none set, null
         * returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IIconColorChangeCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IIconColorChangeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is a local Stub in
         * this process, and otherwise a new Proxy.
         */
        public static IIconColorChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IIconColorChangeCallback)) {
                return new Proxy(obj);
            }
            return (IIconColorChangeCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_onIconColorChanged:
                    return "onIconColorChanged";
                default:
                    return null;
            }
        }

        /**
         * The interface-descriptor query is answered with DESCRIPTOR, and any other unknown code
         * goes to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onIconColorChanged) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments left to right, so the six reads match the order in which
            // Proxy wrote them.
            onIconColorChanged(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt() != 0);
            return true;
        }
    }

    void onIconColorChanged(int mode, int backColor, int foreColor, int mainColor, boolean enabled, boolean changed) throws RemoteException;
}
