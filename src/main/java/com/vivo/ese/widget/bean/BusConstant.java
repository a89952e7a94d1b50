/*
 * Collects the shared string keys for the bus-card widget. These cover preference keys for update
 * times, card state and swipe data, and broadcast actions for widget refresh and for switching
 * data upload. They also hold selection values that ask for config or transaction data at once. It
 * holds constants only and keeps no state.
 */
package com.vivo.ese.widget.bean;

public class BusConstant {

    public static final String PACKAGE_ESE_WIDGET = "com.vivo.ese.widget";

    public static final String KEY_SP_GET_LOCATION_LAST_UPDATE_TIME = "key_sp_get_location_last_update_time";

    public static final String KEY_LOCALITY = "key_locality";

    //上次更新卡片数据的时间
    public static final String KEY_SP_INITIATIVE_UPDATA_CARD_LAST_UPDATE_TIME = "key_sp_initiative_updata_card_last_update_time";
    /**
     * Ends with an underscore, unlike the key above, so appending a suffix gives a separate key
     * for each suffix.
     */
    public static final String KEY_SP_INITIATIVE_UPDATA_CARD_LAST_UPDATE_TIME_NEW = "key_sp_initiative_updata_card_last_update_time_";

    //是否有卡
    public static final String KEY_HAVE_CARD = "key_have_card";
    //所有取到的卡信息
    public static final String KEY_DATA_POINTS = "key_data_points";
    public static final String KEY_CARD_POSITION = "key_card_position";

    // 是否开启了用户数据上传
    public static final String PERMISSION_UPLOAD_DATA = "1";

    // swing 参数
    public static final String KEY_SWING_CARD_AID = "key_swing_card_aid";
    public static final String KEY_SWING_TIME = "key_swing_time";

    /**
     * Sender and receiver must use this exact action string, or the broadcast is not delivered.
     */
    public static final String BROADCAST_ACTION_CONTROL_DATA_UPLOAD = "com.vivo.wallet.nfc.bus.control.data.upload";

    /**
     * 立即获取配置信息
     */
    public static final String SELECTION_IMMEDIATELY_GET_CONFIG = "immediately_get_config";
    /**
     * 立即获取卡交易信息
     */
    public static final String SELECTION_IMMEDIATELY_GET_DATA = "immediately_get_data";

    // 广播
    public static final String KEY_UPDATE_CARD = "key_update_card";
    /**
     * Action for refreshing all widgets; KEY_UPDATE_CARD and the VALUE_ strings below are separate
     * constants and are not tied to it here.
     */
    public static final String ACTION_BUSCARD_WIDGET_ALL_UPDATE = "com.vivo.wallet.nfc.bus.update.widget";
    public static final String VALUE_WIDGET_CLICK = "value_widget_click";
    public static final String VALUE_WIDGET_CLICK_SELECT_CARD = "value_widget_click_select_card";
    public static final String VALUE_SWING_CARD_EXP = "value_swing_card_exp";

    public static final String KEY_ENABLED_DATA_UPLOAD = "key_enabled_data_upload";
    public static final String KEY_SP_UPLOAD_NFC_WIDGET_DATA_REPORT = "key_sp_upload_nfc_widget_data_report";

}
