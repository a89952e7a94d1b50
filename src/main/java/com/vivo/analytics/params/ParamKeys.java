/*
 * Key strings for device, app and identifier parameters. ParamsExtImpl.ParamsHolder names each of
 * its EntryNodes with one of these. Its identifierTypes table gives each identifier key a bit:
 * imei 1, e 2, aaid 8, oaid 16, vaid 32, udid 64, gaid 128, guid 256, dsn 512.
 */
package com.vivo.analytics.params;

/**
 * 与常用变量有关的常量定义；<br>
 */
public interface ParamKeys {
    /**
     * vaid key
     */
    String VAID = "vaid";
    /**
     * aaid key
     */
    String AAID = "aaid";
    /**
     * udid key
     */
    String UDID = "udid";
    /**
     * guid key
     */
    String GUID = "guid";
    /**
     * 上报debug key
     */
    String DEBUG = "debug";

    String S_APP_ID = "s_appId";

    String ID_LIST = "idList";
    /**
     * 数据上报总条数
     */
    String REPORT_COUNT = "reportCount";

    String SOURCE = "source";

    String UT = "ut";

    String OS_TYPE = "os_type";

    String DTYPE = "dtype";

    String PT_V = "pt_v";

    String PT = "pt";

    String PN = "pn";

    String PID = "pid";

    String VID = "vid";

    String CONF_VER = "confVer";

    String EXT_COM = "ext_com";

    String OS_NAME = "os_name";

    String SELECTED_COUNTRY = "selected_country";

    String SIM_CARD_COUNTRY = "sim_card_country";

    String STATION_BASED_COUNTRY = "station_based_country";

    String DSN = "dsn";

    String DEV_TYPE = "dev_type";

    /**
     * ParamsHolder fills this key with a fixed build number, stored as text.
     */
    String SDK_VERSION = "sdkversion";

    String ANDROID_VERSION = "android_version";

    String MODEL = "model";

    String APP_VERSION_CODE = "app_version_code";

    String APP_PACKAGE = "app_package";

    String PIXEL = "pixel";

    /**
     * The value under this key comes from IdentifierHelper.getDeviceId, and its filter bit is 2.
     */
    String E_VALUE = "e";

    String SYS_VERSION = "sysversion";

    String PRODUCT = "product";

    String CM = "cm";

    String ELAPSED_TIME = "elapsedtime";

    String ST1 = "st1";

    String ST2 = "st2";

    String SN1 = "sn1";

    String SN2 = "sn2";

    String MS = "ms";

    /**
     * Three ParamsHolder nodes share this key: primary, plain and encrypted fallback IMEI.
     * getIdentifierParams puts at most one of them into a map.
     */
    String IMEI = "imei";

    String APP_VERSION_NAME = "app_version_name";

    /**
     * Same value as LogKeys.APP_ID.
     */
    String APP_ID = "appId";

    String SESSION_ID = "session_id";

    String SE = "se";

    String COMMON = "common";

    String APP_COM = "app_com";

    String GAID = "gaid";

    /**
     * Sent as the text "true" or "false", and only next to a non-empty gaid.
     */
    String ID_LIMITED = "id_limited";

    String OAID = "oaid";
}
