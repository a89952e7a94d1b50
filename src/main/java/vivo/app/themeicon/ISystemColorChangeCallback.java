/*
 * Binder interface for a one-way callback that passes three colour ints: the system colour, a
 * title colour and a button background colour. asInterface hands back either the Stub in this
 * process or a Proxy that writes the interface token and the three ints and sends them one-way.
 * The receiving Stub checks the token in onTransact and reads the ints in the same order before
 * calling onSystemColorChanged. If the transaction is not delivered, Proxy falls back to a default
 * implementation set once per process.
 */
package vivo.app.themeicon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemColorChangeCallback extends IInterface {

    /**
     * Does nothing on a callback and has no binder behind it.
     */
    public static class Default implements ISystemColorChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onSystemColorChanged(int systemColor, int titleColor, int buttonBackgroundColor) {
        }
    }

    public static abstract class Stub extends Binder implements ISystemColorChangeCallback {
        public static final String DESCRIPTOR = "vivo.app.themeicon.ISystemColorChangeCallback";
        /**
         * Code 1 is the single call this interface defines.
         */
        public static final int TRANSACTION_onSystemColorChanged = 1;

        public static class Proxy implements ISystemColorChangeCallback {
            /**
             * Fallback target kept in a static field, shared by all Proxy instances in the
             * process.
             */
            public static ISystemColorChangeCallback sDefaultImpl;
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

            public void onSystemColorChanged(int systemColor, int titleColor, int buttonBackgroundColor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Must come first: onTransact checks this token before reading the colours.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(systemColor);
                    _data.writeInt(titleColor);
                    _data.writeInt(buttonBackgroundColor);
                    // Sent one-way with a null reply parcel, so the caller returns without waiting
                    // for the receiver; the local fallback runs only when transact returns false.
                    if (this.mRemote.transact(Stub.TRANSACTION_onSystemColorChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onSystemColorChanged(systemColor, titleColor, buttonBackgroundColor);
                } finally {
                    // The parcel is recycled in finally, so it is returned to the pool whether the
                    // call returns early, uses the fallback or throws.
                    _data.recycle();
                }
            }
        }

        /**
         * A second call throws IllegalStateException once a fallback exists; a null argument with
         * none set returns false.
         */
        public static boolean setDefaultImpl(ISystemColorChangeCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISystemColorChangeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the Stub itself, so calls skip marshalling; any other
         * binder is wrapped in a Proxy.
         */
        public static ISystemColorChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISystemColorChangeCallback)) {
                return new Proxy(obj);
            }
            return (ISystemColorChangeCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        /**
         * Gives the method name for code 1 and null for any other code.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_onSystemColorChanged:
                    return "onSystemColorChanged";
                default:
                    return null;
            }
        }

        /**
         * Answers the descriptor query with DESCRIPTOR and passes any other unknown code to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSystemColorChanged) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            data.enforceInterface(DESCRIPTOR);
            // The three reads run left to right, in the order Proxy wrote systemColor, titleColor
            // and buttonBackgroundColor.
            onSystemColorChanged(data.readInt(), data.readInt(), data.readInt());
            return true;
        }
    }

    void onSystemColorChanged(int systemColor, int titleColor, int buttonBackgroundColor) throws RemoteException;
}
