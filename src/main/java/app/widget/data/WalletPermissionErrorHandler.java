package app.widget.data;

import app.widget.compat.CompatUtils;

/**
 * On failure it only closes and clears manager.cursor, leaving both permissions unchanged.
 */
public class WalletPermissionErrorHandler implements c.a.a.e.b_2 {

    public final WalletPermissionManager manager;

    public WalletPermissionErrorHandler(WalletPermissionManager manager) {
        this.manager = manager;
    }

    @Override
    public void a(Object o) {
        Throwable throwable = (Throwable) o;
        if (throwable != null) {
            CompatUtils.logDebug("VivoWalletPermissionHandler", "accept: error :" + throwable.getMessage());
        }
        if (manager.cursor != null) {
            manager.cursor.close();
            manager.cursor = null;
        }
    }
}
