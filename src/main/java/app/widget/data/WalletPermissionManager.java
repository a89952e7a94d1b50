package app.widget.data;

import android.content.Context;

import app.ui.util.PreferenceStore;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Keeps the wallet's answer to content://com.vivo.pay.nfc/nfcWidgetPermission. The query
 * (WalletPermissionQuery) reads into a cursor of its own on each run; the result handler sets
 * both permissions from one result. The NFC permission is also stored as
 * key_sp_upload_nfc_widget_data_report ("1" allowed, "0" not), which BusWidgetViewDataHandler
 * reads before it reports a failed card query.
 */
public class WalletPermissionManager {
    public boolean nfcPermission;
    public boolean busPermission;

    public static void updateNfcPermission(WalletPermissionManager manager, Context context, boolean permission) {
        CompatUtils.logInfo("VivoWalletPermissionHandler", "updateNfcPermission: " + permission);
        manager.nfcPermission = permission;
        if (context == null) {
            return;
        }
        PreferenceStore store = PreferenceStore.getInstance(context);
        if (store != null) {
            store.putString("key_sp_upload_nfc_widget_data_report", permission ? "1" : "0");
        }
    }

    public static void updateBusPermission(WalletPermissionManager manager, Context context, boolean permission) {
        CompatUtils.logInfo("VivoWalletPermissionHandler", "updateBusPermission: " + permission);
        manager.busPermission = permission;
    }
}
