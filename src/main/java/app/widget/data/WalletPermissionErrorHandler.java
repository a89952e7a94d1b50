/*
 * Error consumer for the wallet permission query. Unlike the success path, it writes nothing
 * through WalletPermissionManager, and a null throwable is passed over without a log line.
 */
package app.widget.data;

import io.reactivex.rxjava3.functions.Consumer;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * On failure it only logs the error, leaving both permissions unchanged.
 */
public class WalletPermissionErrorHandler implements Consumer<Object> {

    public final WalletPermissionManager manager;

    public WalletPermissionErrorHandler(WalletPermissionManager manager) {
        this.manager = manager;
    }

    @Override
    public void accept(Object o) {
        Throwable throwable = (Throwable) o;
        if (throwable != null) {
            CompatUtils.logDebug("VivoWalletPermissionHandler", "accept: error :" + throwable.getMessage());
        }
    }
}
