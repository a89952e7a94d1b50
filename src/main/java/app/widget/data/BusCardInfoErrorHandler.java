package app.widget.data;

import app.widget.compat.CompatUtils;

/**
 * Reports failure as a null list, so listeners must read null as an error rather than as no cards.
 */
public class BusCardInfoErrorHandler implements c.a.a.e.b_2 {
    public final BusCardInfoDataHandler handler;

    public BusCardInfoErrorHandler(BusCardInfoDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(Object o) {
        Throwable throwable = (Throwable) o;
        if (throwable != null) {
            CompatUtils.logDebug("BusCardInfoDataHandler", "getBusCardInfoList accept: error :" + throwable.getMessage());
        }
        if (handler.listener != null) {
            handler.listener.getBusCardInfoListData(null);
        }
    }
}
