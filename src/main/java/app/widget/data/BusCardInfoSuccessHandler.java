package app.widget.data;

import java.util.List;

import app.widget.compat.CompatUtils;

/**
 * Forwards the list to handler.listener. A missing listener drops the result without any log.
 */
public class BusCardInfoSuccessHandler implements c.a.a.e.b_2 {
    public final BusCardInfoDataHandler handler;

    public BusCardInfoSuccessHandler(BusCardInfoDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(Object o) {
        List list = (List) o;
        CompatUtils.logInfo("BusCardInfoDataHandler", "getBusCardInfoList accept: success");
        if (handler.listener != null) {
            handler.listener.getBusCardInfoListData(list);
        }
    }
}
