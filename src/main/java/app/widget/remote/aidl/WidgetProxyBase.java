/*
 * Defines the binder contract by which the launcher calls back into the app about a widget that a
 * component activity shows. The caller's side uses a Proxy that writes each call into a Parcel.
 * The app's WidgetProxyStub reads the fields back in the same order in onTransact and calls its
 * own method of that name, which a subclass overrides. Command, colour and active calls go one-way
 * with no reply parcel, so the caller gets no result or exception from them. Key, touch and
 * deep-shortcut calls block for a reply that starts with the exception marker.
 */
package app.widget.remote.aidl;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * Binder callback the app registers with the launcher's service: the launcher's commands to the
 * widget shown by a component activity (frozen and state commands, colour change, key and touch
 * events, active/inactive) and its query for the widget's deep-shortcut data. Calls that return
 * nothing are one-way; the event and query calls wait for the reply.
 */
public interface WidgetProxyBase extends IInterface {

    /**
     * Receiving side, in the app. This base answers every call with nothing (false, null); a
     * subclass hands the calls on to the shown widget.
     */
    public static class WidgetProxyStub extends Binder implements WidgetProxyBase {
        /**
         * Checked by enforceInterface before any argument is read; the Proxy writes it first in
         * every call.
         */
        public static final String DESCRIPTOR = "app.widget.remote.aidl.WidgetProxyBase";
        /**
         * Codes run from 1 to 7 without gaps, and onTransact's range check relies on that, so a
         * new code must widen the check and get its own case.
         */
        public static final int TRANSACTION_onCommand = 1;
        public static final int TRANSACTION_onCommandWithId = 2;
        public static final int TRANSACTION_onWidgetColorChanged = 3;
        public static final int TRANSACTION_onKeyEvent = 4;
        public static final int TRANSACTION_onTouchEvent = 5;
        public static final int TRANSACTION_onWidgetActive = 6;
        public static final int TRANSACTION_getDeepShortcutData = 7;

        public static class Proxy implements WidgetProxyBase {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return WidgetProxyStub.DESCRIPTOR;
            }

            /**
             * One-way call carrying two ints and a bundle; there is no reply parcel.
             */
            private void sendCommand(int code, int first, int second, Bundle data) throws RemoteException {
                // The two ints are written in the order given, so each caller passes them in the
                // order its stub counterpart reads them.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(first);
                    _data.writeInt(second);
                    writeBundle(_data, data);
                    // With FLAG_ONEWAY, transact returns without waiting for the app to handle the
                    // call, and no reply parcel is passed.
                    this.mRemote.transact(code, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Two-way call carrying an input event; the reply says whether it was handled.
             */
            private boolean sendEvent(int code, ComponentName provider, int appWidgetId, Parcelable event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ComponentName.writeToParcel(provider, _data);
                    _data.writeInt(appWidgetId);
                    // A presence flag comes before the event: 1 followed by the event's fields, or
                    // 0 alone for null, which onTransact turns back into a null event.
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds the no-exception marker and then an int, 1 for handled and 0
                    // otherwise, exactly as onTransact writes it.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onCommand(int widgetId, int type, Bundle data) throws RemoteException {
                // Wire order is widgetId then type, the same order the stub's onCommand takes its
                // first two parameters.
                sendCommand(TRANSACTION_onCommand, widgetId, type, data);
            }

            public void onCommandWithId(int type, int widgetId, Bundle data) throws RemoteException {
                // Here type goes first and onCommandWithId on the stub reads type then widgetId,
                // so the two commands differ only in code and argument order.
                sendCommand(TRANSACTION_onCommandWithId, type, widgetId, data);
            }

            public void onWidgetColorChanged(int widgetId, int type, String colorSuggested, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(widgetId);
                    _data.writeInt(type);
                    // A null colour string is allowed; readString returns null for it.
                    _data.writeString(colorSuggested);
                    writeBundle(_data, data);
                    this.mRemote.transact(TRANSACTION_onWidgetColorChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean onKeyEvent(ComponentName provider, int appWidgetId, KeyEvent event) throws RemoteException {
                return sendEvent(TRANSACTION_onKeyEvent, provider, appWidgetId, event);
            }

            public boolean onTouchEvent(ComponentName provider, int appWidgetId, MotionEvent event) throws RemoteException {
                return sendEvent(TRANSACTION_onTouchEvent, provider, appWidgetId, event);
            }

            public void onWidgetActive(int appWidgetId, boolean active, int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(appWidgetId);
                    // The boolean travels as 1 or 0, and onTransact turns any non-zero int back
                    // into true.
                    _data.writeInt(active ? 1 : 0);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    this.mRemote.transact(TRANSACTION_onWidgetActive, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public List<String> getDeepShortcutData(int widgetId, ComponentName provider) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(widgetId);
                    ComponentName.writeToParcel(provider, _data);
                    this.mRemote.transact(TRANSACTION_getDeepShortcutData, _data, _reply, 0);
                    _reply.readException();
                    // A null list from the stub, which the base getDeepShortcutData always
                    // returns, comes back as null rather than as an empty list.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * A null bundle is written as 0 alone, so the reader gets null back.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                // Non-null case: flag 1, then the bundle's own parcel form, which Bundle.CREATOR
                // reads back in readBundle.
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            // Reads the flag and, only when it is non-zero, the bundle; a writer and reader out of
            // step would misread every later field.
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        public WidgetProxyStub() {
            // Registers under DESCRIPTOR, so within the app's process asInterface returns this
            // object itself and its methods are called directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local object is returned as is, so in-process calls skip
         * parcelling. Anything else is wrapped in a Proxy.
         */
        public static WidgetProxyBase asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof WidgetProxyBase)) {
                return new Proxy(obj);
            }
            return (WidgetProxyBase) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Base behaviour for every call is to do nothing, report not handled, or return no
         * shortcut data.
         */
        public void onCommand(int widgetId, int type, Bundle data) {
        }

        public void onCommandWithId(int type, int widgetId, Bundle data) {
        }

        public void onWidgetColorChanged(int widgetId, int type, String colorSuggested, Bundle data) {
        }

        public boolean onKeyEvent(ComponentName provider, int appWidgetId, KeyEvent event) {
            return false;
        }

        public boolean onTouchEvent(ComponentName provider, int appWidgetId, MotionEvent event) {
            return false;
        }

        public void onWidgetActive(int appWidgetId, boolean active, int x, int y) {
        }

        public List<String> getDeepShortcutData(int widgetId, ComponentName provider) {
            return null;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 7 skip enforceInterface: the descriptor query is answered here
            // and the rest go to Binder's own handling.
            if (code < TRANSACTION_onCommand || code > TRANSACTION_getDeepShortcutData) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Only reached for codes 1 to 7, so every widget call has its token checked before any
            // read.
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments left to right, so the reads follow the Proxy's write order.
            switch (code) {
                case TRANSACTION_onCommand:
                    // One-way cases return true without writing to reply, because the Proxy sent
                    // them with no reply parcel.
                    onCommand(data.readInt(), data.readInt(), readBundle(data));
                    return true;
                case TRANSACTION_onCommandWithId:
                    onCommandWithId(data.readInt(), data.readInt(), readBundle(data));
                    return true;
                case TRANSACTION_onWidgetColorChanged:
                    onWidgetColorChanged(data.readInt(), data.readInt(), data.readString(), readBundle(data));
                    return true;
                case TRANSACTION_onKeyEvent:
                // Key and touch events share one layout and differ only in which CREATOR builds
                // the event and which method receives it.
                case TRANSACTION_onTouchEvent: {
                    ComponentName provider = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    // A zero flag means the Proxy wrote no event, so null is passed on and no
                    // event fields are read.
                    boolean hasEvent = data.readInt() != 0;
                    boolean result = code == TRANSACTION_onKeyEvent
                            ? onKeyEvent(provider, appWidgetId, hasEvent ? KeyEvent.CREATOR.createFromParcel(data) : null)
                            : onTouchEvent(provider, appWidgetId, hasEvent ? MotionEvent.CREATOR.createFromParcel(data) : null);
                    // The marker must come before the result, since sendEvent calls readException
                    // before readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onWidgetActive:
                    // Arguments are read as widget id, active flag, x, y, the order in which the
                    // Proxy writes them.
                    onWidgetActive(data.readInt(), data.readInt() != 0, data.readInt(), data.readInt());
                    return true;
                // Reached only by code 7, since the range check admits 1 to 7 and codes 1 to 6 all
                // have cases above.
                default: {
                    List<String> result = getDeepShortcutData(data.readInt(), ComponentName.readFromParcel(data));
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
            }
        }
    }

    void onCommand(int widgetId, int type, Bundle data) throws RemoteException;

    void onCommandWithId(int type, int widgetId, Bundle data) throws RemoteException;

    void onWidgetColorChanged(int widgetId, int type, String colorSuggested, Bundle data) throws RemoteException;

    boolean onKeyEvent(ComponentName provider, int appWidgetId, KeyEvent event) throws RemoteException;

    boolean onTouchEvent(ComponentName provider, int appWidgetId, MotionEvent event) throws RemoteException;

    void onWidgetActive(int appWidgetId, boolean active, int x, int y) throws RemoteException;

    List<String> getDeepShortcutData(int widgetId, ComponentName provider) throws RemoteException;
}
