package app.widget.data;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Forwards the cached list to handler.busCardInfoListener. A missing listener drops the result without any
 * log.
 */
public class BusCardCacheSuccessHandler implements Consumer<Object> {
    public final BusCardInfoDataHandler handler;

    public BusCardCacheSuccessHandler(BusCardInfoDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void accept(Object o) {
        List list = (List) o;
        CompatUtils.logInfo("BusCardInfoDataHandler", "getCacheBusCardInfoList accept: success");
        if (handler.busCardInfoListener != null) {
            handler.busCardInfoListener.getCacheBusCardInfoListData(list);
        }
    }
}
