/*
 * Success consumer for the live card load, paired with BusCardInfoErrorHandler on the same
 * handler.
 */
package app.widget.data;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Forwards the list to handler.busCardInfoListener. A missing listener drops the result without any log.
 */
public class BusCardInfoSuccessHandler implements Consumer<Object> {
    public final BusCardInfoDataHandler handler;

    public BusCardInfoSuccessHandler(BusCardInfoDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void accept(Object o) {
        // Raw unchecked cast: element types are not checked here, and an emitted value that is not
        // a List throws ClassCastException.
        List list = (List) o;
        CompatUtils.logInfo("BusCardInfoDataHandler", "getBusCardInfoList accept: success");
        if (handler.busCardInfoListener != null) {
            handler.busCardInfoListener.getBusCardInfoListData(list);
        }
    }
}
