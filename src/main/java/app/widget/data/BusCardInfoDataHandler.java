/*
 * Holds the listener that the live and cached success and error consumers look up as each result
 * arrives; null drops results.
 */
package app.widget.data;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.List;

public class BusCardInfoDataHandler {
    public BusCardInfoListener busCardInfoListener;

    public interface BusCardInfoListener {
        void getBusCardInfoListData(List<WidgetBusCardInfo> cardList);
        void getCacheBusCardInfoListData(List<WidgetBusCardInfo> cardList);
    }

}
