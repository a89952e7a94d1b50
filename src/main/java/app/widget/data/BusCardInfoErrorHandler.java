/*
 * Error consumer for the live card load. It logs the throwable's message when present, then hands
 * null to getBusCardInfoListData if the handler's listener is set, so listeners read null as
 * failure.
 */
package app.widget.data;

import io.reactivex.rxjava3.functions.Consumer;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

public class BusCardInfoErrorHandler implements Consumer<Object> {
    public final BusCardInfoDataHandler handler;

    public BusCardInfoErrorHandler(BusCardInfoDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void accept(Object o) {
        Throwable throwable = (Throwable) o;
        if (throwable != null) {
            CompatUtils.logDebug("BusCardInfoDataHandler", "getBusCardInfoList accept: error :" + throwable.getMessage());
        }
        if (handler.busCardInfoListener != null) {
            handler.busCardInfoListener.getBusCardInfoListData(null);
        }
    }
}
