/*
 * Holds one bus card shown in the widget, with its balance kept as a string. Equality looks only
 * at the balance, so cards with different aids but the same balance compare equal.
 */
package com.vivo.ese.widget.bean;

public class WidgetBusCardInfo {
    /**
     * 卡号（底层返回的aid）
     */
    public String aid;
    public String cardType;
    /**
     * 卡名称
     */
    public String cardName;
    /**
     * 余额（底层返回的balance）
     */
    public String  balace;
    public String  sptCities;
    /**
     * 城市编码code
     */
    public String cardCode;
    /**
     * 卡图url
     */
    public String  picUrl;

    public String  shortCardName;

    /**
     * Leaves out picUrl and shortCardName.
     */
    @Override
    public String toString() {
        return "WidgetBusCardInfo{" +
                "aid='" + aid + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardName='" + cardName + '\'' +
                ", balace='" + balace + '\'' +
                ", sptCities='" + sptCities + '\'' +
                ", cardCode='" + cardCode + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // A null balance on this object gives false. For example, "12.00" against "12.00" gives
        // true whatever the aids are.
        return balace != null && balace.equals(((WidgetBusCardInfo)o).balace);
    }
}
