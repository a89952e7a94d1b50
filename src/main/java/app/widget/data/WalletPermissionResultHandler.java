/*
 * Success consumer for the wallet permission query. It turns the emitted string into one yes or no
 * and writes that to both the NFC and bus permissions through WalletPermissionManager.
 */
package app.widget.data;

import io.reactivex.rxjava3.functions.Consumer;

import android.content.Context;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

public class WalletPermissionResultHandler implements Consumer<Object> {

    public final WalletPermissionManager manager;
    public final Context context;

    public WalletPermissionResultHandler(WalletPermissionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void accept(Object o) {
        // A non-string emission would throw ClassCastException here, before any permission is
        // written.
        String result = (String) o;
        CompatUtils.logWarn("VivoWalletPermissionHandler", "accept success result: " + result);
        if (result == null || !"1".equals(result)) {
            // Anything but "1", including an empty result, counts as no permission
            WalletPermissionManager.updateNfcPermission(manager, context, false);
            WalletPermissionManager.updateBusPermission(manager, context, false);
        } else {
            // Only the exact text "1" reaches here; "01" or "1 " take the false branch above.
            WalletPermissionManager.updateNfcPermission(manager, context, true);
            WalletPermissionManager.updateBusPermission(manager, context, true);
        }
        CompatUtils.logWarn("VivoWalletPermissionHandler", "accept success result ================: " + result);
    }
}
