package widgetsdk.core.host.manager.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evmerel.widget.common.VivoComponentActivity;

import app.report.ReportItem;

import widgetsdk.core.remote.event.EventProcessProxy;

import java.util.ArrayList;

/**
 * Link to the launcher's event service. The component activities report their lifecycle through
 * proxy once it is connected.
 */
public class EventProcessor {

    public static final String ACTION = "vivo.intent.component.event.action";
    public static final String LAUNCHER_PACKAGE = "com.evmerel.launcher2";

    public ReportItem manager;
    public EventProcessProxy proxy;
    public boolean bound;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            proxy = EventProcessProxy.Stub.asInterface(service);
            // The activities created while the service was still connecting have not been
            // reported yet: their create is reported now.
            if (manager != null && proxy != null) {
                for (VivoComponentActivity activity : new ArrayList<>(manager.activities)) {
                    if (activity.getProvider() == null) {
                        continue;
                    }
                    try {
                        proxy.onActivityCreate(activity.getComponentName(), activity.getWidgetId(), activity.getProvider());
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            proxy = null;
            bound = false;
        }
    };

    /**
     * Binds once; later calls while bound or connected do nothing. Returns whether a binding is in
     * place.
     */
    public boolean bind(Context context) {
        if (bound || proxy != null) {
            return true;
        }
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent(ACTION);
            intent.setPackage(LAUNCHER_PACKAGE);
            intent.putExtra("package", context.getPackageName());
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bound = false;
        }
        return bound;
    }
}
