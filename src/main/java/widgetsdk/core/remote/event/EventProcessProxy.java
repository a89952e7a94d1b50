/*
 * Declares a Binder interface whose eight methods each carry a component, a widget id and a
 * provider component. A caller turns an IBinder into this type through Stub.asInterface, getting
 * the Stub object itself when it lives in the same process, or else a Proxy that flattens each
 * call into a parcel holding the interface token and then the three arguments. On the receiving
 * side Stub.onTransact checks the token, reads the same three values in the same order and
 * dispatches by transaction code to the matching abstract method. When a Proxy's transact returns
 * false, the call is repeated on a process-wide default implementation if one was installed
 * through setDefaultImpl.
 */
package widgetsdk.core.remote.event;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the launcher's event service: the component activity reports each of its
 * lifecycle steps with its own component, the widget id and the widget's provider. Every call is
 * one-way, so the activity never waits on the launcher.
 */
public interface EventProcessProxy extends IInterface {

    /**
     * Does nothing for every call and has no binder, so it can be installed through setDefaultImpl
     * as a fallback that quietly absorbs calls.
     */
    public static class Default implements EventProcessProxy {
        public IBinder asBinder() {
            return null;
        }

        /**
         * Every method here has an empty body and declares no RemoteException.
         */
        public void onActivityCreate(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityStart(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityResume(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityPause(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityStop(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityDestroy(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityNewIntent(ComponentName component, int widgetId, ComponentName provider) {
        }

        public void onActivityShowWidget(ComponentName component, int widgetId, ComponentName provider) {
        }
    }

    /**
     * Receiving side, implemented by the launcher. Codes 1 to 8 follow the lifecycle order of the
     * methods below.
     */
    public static abstract class Stub extends Binder implements EventProcessProxy {
        /**
         * Every Proxy call writes this token first, and onTransact checks it with
         * enforceInterface; attachInterface and queryLocalInterface also key on it, so both sides
         * must use the same string.
         */
        public static final String DESCRIPTOR = "widgetsdk.core.remote.event.EventProcessProxy";
        /**
         * onTransact treats every code from 1 through 8 as an interface call, with 8 as the upper
         * bound of its range check and the default case of its switch, so the numbering must stay
         * contiguous.
         */
        public static final int TRANSACTION_onActivityCreate = 1;
        public static final int TRANSACTION_onActivityStart = 2;
        public static final int TRANSACTION_onActivityResume = 3;
        public static final int TRANSACTION_onActivityPause = 4;
        public static final int TRANSACTION_onActivityStop = 5;
        public static final int TRANSACTION_onActivityDestroy = 6;
        public static final int TRANSACTION_onActivityNewIntent = 7;
        public static final int TRANSACTION_onActivityShowWidget = 8;

        /**
         * Client side, used by asInterface whenever the binder has no local EventProcessProxy; it
         * keeps only the remote binder and holds no other state.
         */
        public static class Proxy implements EventProcessProxy {
            /**
             * Static, so one value is shared by every Proxy in the process; setDefaultImpl sets it
             * at most once, and it is read only when a transact returns false.
             */
            public static EventProcessProxy sDefaultImpl;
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

            /**
             * Writes the token, the component, the id and the provider in the order onTransact
             * reads them; a null component is written as a null marker by ComponentName itself.
             * The call is one-way, so there is no reply parcel.
             */
            private boolean send(int code, ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                // The parcel comes from the platform pool and goes back in the finally block even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    ComponentName.writeToParcel(component, _data);
                    _data.writeInt(widgetId);
                    ComponentName.writeToParcel(provider, _data);
                    // The boolean result is what each lifecycle method tests to decide whether to
                    // fall back to the default implementation.
                    return this.mRemote.transact(code, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // After recycle the parcel belongs to the pool again and must not be touched.
                    _data.recycle();
                }
            }

            /**
             * Sends the call; only when send returns false and a default is installed is the same
             * call repeated there with the same arguments. A RemoteException thrown by send leaves
             * the method before the default is consulted.
             */
            public void onActivityCreate(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityCreate, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityCreate(component, widgetId, provider);
                }
            }

            public void onActivityStart(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityStart, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityStart(component, widgetId, provider);
                }
            }

            public void onActivityResume(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityResume, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityResume(component, widgetId, provider);
                }
            }

            public void onActivityPause(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityPause, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityPause(component, widgetId, provider);
                }
            }

            public void onActivityStop(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityStop, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityStop(component, widgetId, provider);
                }
            }

            public void onActivityDestroy(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityDestroy, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityDestroy(component, widgetId, provider);
                }
            }

            public void onActivityNewIntent(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityNewIntent, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityNewIntent(component, widgetId, provider);
                }
            }

            /**
             * The last code, 8, is sent the same way as the seven before it.
             */
            public void onActivityShowWidget(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(TRANSACTION_onActivityShowWidget, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityShowWidget(component, widgetId, provider);
                }
            }
        }

        /**
         * The first non-null implementation wins, and any later call throws IllegalStateException.
         * A null argument returns false and sets nothing, so a later non-null call still succeeds.
         */
        public static boolean setDefaultImpl(EventProcessProxy impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Null until setDefaultImpl has accepted an implementation.
         */
        public static EventProcessProxy getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it, and callers in the same process call its methods directly.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local object is returned as is, so in-process calls skip
         * parcelling. Anything else is wrapped in a Proxy.
         */
        public static EventProcessProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of another type registered under the same descriptor is not cast;
            // the binder is wrapped in a Proxy instead.
            if (iin == null || !(iin instanceof EventProcessProxy)) {
                return new Proxy(obj);
            }
            return (EventProcessProxy) iin;
        }

        /**
         * The Stub is its own Binder, so it returns itself.
         */
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 8: INTERFACE_TRANSACTION is answered with the descriptor, and any
            // other code is left to the Binder base class.
            if (code < TRANSACTION_onActivityCreate || code > TRANSACTION_onActivityShowWidget) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // A parcel whose leading token is not DESCRIPTOR is rejected before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            // The read order (component, id, provider) mirrors the write order in Proxy.send;
            // reading in another order would hand the wrong values to the method.
            ComponentName component = ComponentName.readFromParcel(data);
            int widgetId = data.readInt();
            ComponentName provider = ComponentName.readFromParcel(data);
            // All eight calls share one argument layout, so the arguments are read once before the
            // switch and the code only picks the method.
            switch (code) {
                case TRANSACTION_onActivityCreate:
                    onActivityCreate(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityStart:
                    onActivityStart(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityResume:
                    onActivityResume(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityPause:
                    onActivityPause(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityStop:
                    onActivityStop(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityDestroy:
                    onActivityDestroy(component, widgetId, provider);
                    break;
                case TRANSACTION_onActivityNewIntent:
                    onActivityNewIntent(component, widgetId, provider);
                    break;
                // Given the range check above, only code 8 reaches this case.
                default:
                    onActivityShowWidget(component, widgetId, provider);
                    break;
            }
            // Nothing is written to reply, since every Proxy call is sent one-way with no reply
            // parcel.
            return true;
        }
    }

    void onActivityCreate(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStart(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityResume(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityPause(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStop(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityDestroy(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityNewIntent(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityShowWidget(ComponentName component, int widgetId, ComponentName provider) throws RemoteException;
}
