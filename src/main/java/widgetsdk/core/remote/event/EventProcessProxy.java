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

    public static class Default implements EventProcessProxy {
        public IBinder asBinder() {
            return null;
        }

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
        public static final String DESCRIPTOR = "widgetsdk.core.remote.event.EventProcessProxy";
        public static final int TRANSACTION_onActivityCreate = 1;
        public static final int TRANSACTION_onActivityStart = 2;
        public static final int TRANSACTION_onActivityResume = 3;
        public static final int TRANSACTION_onActivityPause = 4;
        public static final int TRANSACTION_onActivityStop = 5;
        public static final int TRANSACTION_onActivityDestroy = 6;
        public static final int TRANSACTION_onActivityNewIntent = 7;
        public static final int TRANSACTION_onActivityShowWidget = 8;

        public static class Proxy implements EventProcessProxy {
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
             * Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel.
             */
            private boolean send(int code, ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    ComponentName.writeToParcel(component, _data);
                    _data.writeInt(widgetId);
                    ComponentName.writeToParcel(provider, _data);
                    return this.mRemote.transact(code, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onActivityCreate(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(1, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityCreate(component, widgetId, provider);
                }
            }

            public void onActivityStart(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(2, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityStart(component, widgetId, provider);
                }
            }

            public void onActivityResume(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(3, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityResume(component, widgetId, provider);
                }
            }

            public void onActivityPause(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(4, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityPause(component, widgetId, provider);
                }
            }

            public void onActivityStop(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(5, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityStop(component, widgetId, provider);
                }
            }

            public void onActivityDestroy(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(6, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityDestroy(component, widgetId, provider);
                }
            }

            public void onActivityNewIntent(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(7, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityNewIntent(component, widgetId, provider);
                }
            }

            public void onActivityShowWidget(ComponentName component, int widgetId, ComponentName provider) throws RemoteException {
                if (!send(8, component, widgetId, provider) && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().onActivityShowWidget(component, widgetId, provider);
                }
            }
        }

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

        public static EventProcessProxy getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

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
            if (iin == null || !(iin instanceof EventProcessProxy)) {
                return new Proxy(obj);
            }
            return (EventProcessProxy) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 8) {
                switch (code) {
                    case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            data.enforceInterface(DESCRIPTOR);
            ComponentName component = ComponentName.readFromParcel(data);
            int widgetId = data.readInt();
            ComponentName provider = ComponentName.readFromParcel(data);
            switch (code) {
                case 1:
                    onActivityCreate(component, widgetId, provider);
                    break;
                case 2:
                    onActivityStart(component, widgetId, provider);
                    break;
                case 3:
                    onActivityResume(component, widgetId, provider);
                    break;
                case 4:
                    onActivityPause(component, widgetId, provider);
                    break;
                case 5:
                    onActivityStop(component, widgetId, provider);
                    break;
                case 6:
                    onActivityDestroy(component, widgetId, provider);
                    break;
                case 7:
                    onActivityNewIntent(component, widgetId, provider);
                    break;
                default:
                    onActivityShowWidget(component, widgetId, provider);
                    break;
            }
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
