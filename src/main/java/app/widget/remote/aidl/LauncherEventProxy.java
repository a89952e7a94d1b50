/*
 * Defines the binder contract by which the app talks to the launcher's component service. A Proxy
 * flattens each call into a Parcel and transacts it on the launcher's binder. The launcher's Stub
 * subclass reads the same fields back in the same order in onTransact and runs its own
 * implementation. asInterface picks which half a given binder gets, the descriptor and transaction
 * codes must match on both sides, and a process-wide default implementation can take a call the
 * binder refuses.
 */
package app.widget.remote.aidl;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the launcher's component service: the app registers its callback with it
 * and sends it commands (such as the widget update request). Both calls wait for the launcher's
 * reply, so the launcher has handled a command when sendCommand returns.
 */
public interface LauncherEventProxy extends IInterface {

    /**
     * No-op implementation whose asBinder is null. This, or any other implementation, can be
     * installed once with setDefaultImpl as the fallback for refused transactions.
     */
    public static class Default implements LauncherEventProxy {
        public IBinder asBinder() {
            return null;
        }

        public void registerCallback(String packageName, WidgetProxyBase callback) {
        }

        public void sendCommand(int what, int arg1, ComponentName cn, Bundle data) {
        }
    }

    /**
     * Receiving side, implemented by the launcher. Code 1 registers the callback, code 2 carries
     * a command.
     */
    public static abstract class LauncherEventStub extends Binder implements LauncherEventProxy {
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks in
         * onTransact, so both processes must use the same string.
         */
        public static final String DESCRIPTOR = "app.widget.remote.aidl.LauncherEventProxy";
        /**
         * These codes must be identical in the launcher's build and the app's, since the Proxy
         * sends them and onTransact switches on them.
         */
        public static final int TRANSACTION_registerCallback = 1;
        public static final int TRANSACTION_sendCommand = 2;

        public static class Proxy implements LauncherEventProxy {
            /**
             * Static, so one fallback serves every Proxy in the process; setDefaultImpl sets it
             * and nothing here clears it.
             */
            public static LauncherEventProxy sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return LauncherEventStub.DESCRIPTOR;
            }

            public void registerCallback(String packageName, WidgetProxyBase callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(LauncherEventStub.DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null callback travels as a null binder, which the stub's
                    // WidgetProxyStub.asInterface turns back into null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // If transact returns false, the call goes to the default implementation, if
                    // one is set.
                    if (!this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0)
                            && LauncherEventStub.getDefaultImpl() != null) {
                        LauncherEventStub.getDefaultImpl().registerCallback(packageName, callback);
                        return;
                    }
                    // readException rethrows an exception the launcher wrote into the reply; on
                    // success it only consumes the marker that writeNoException put there.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendCommand(int what, int arg1, ComponentName cn, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(LauncherEventStub.DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(arg1);
                    // The static ComponentName.writeToParcel accepts null, and readFromParcel on
                    // the launcher's side then returns null.
                    ComponentName.writeToParcel(cn, _data);
                    // Uses the widget callback's flagged bundle format, so readBundle in
                    // onTransact reads it back, including null.
                    WidgetProxyBase.WidgetProxyStub.writeBundle(_data, data);
                    if (!this.mRemote.transact(TRANSACTION_sendCommand, _data, _reply, 0)
                            && LauncherEventStub.getDefaultImpl() != null) {
                        LauncherEventStub.getDefaultImpl().sendCommand(what, arg1, cn, data);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(LauncherEventProxy impl) {
            // A second call throws even when passed null; a first call with null returns false and
            // leaves no fallback set.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static LauncherEventProxy getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public LauncherEventStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it when caller and launcher share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local object is returned as is, so in-process calls skip
         * parcelling. Anything else is wrapped in a Proxy.
         */
        public static LauncherEventProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof LauncherEventProxy)) {
                return new Proxy(obj);
            }
            return (LauncherEventProxy) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback:
                    // Throws SecurityException when the caller's token differs, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(data.readString(),
                            WidgetProxyBase.WidgetProxyStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendCommand:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads follow the Proxy's
                    // write order.
                    sendCommand(data.readInt(), data.readInt(), ComponentName.readFromParcel(data),
                            WidgetProxyBase.WidgetProxyStub.readBundle(data));
                    reply.writeNoException();
                    return true;
                // Answers the framework's query for the interface name with the descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder's own handling, which covers the framework's codes
                    // and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(String packageName, WidgetProxyBase callback) throws RemoteException;

    void sendCommand(int what, int arg1, ComponentName cn, Bundle data) throws RemoteException;
}
