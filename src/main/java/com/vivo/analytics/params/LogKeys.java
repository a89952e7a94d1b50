/*
 * String constants used as keys for log and event fields. Several have the same value as a
 * ParamKeys constant: common, appId and idList. Either constant therefore yields the same key.
 */
package com.vivo.analytics.params;

public interface LogKeys {

    /**
     * 日志ID
     */
    String LOG_ID = "log_id";
    /**
     * 原始版本号
     */
    String ORIGINAL_VERSION = "original_version";
    /**
     * 原始类型
     */
    String ORIGINAL_TYPE = "original_type";
    /**
     * 进程名
     */
    String PROCESS_NAME = "process_name";

    String COMMON = "common";
    /**
     * appid
     */
    String APP_ID = "appId";
    /**
     * 用户id
     */
    String USER_ID = "userid";
    /**
     * 上报标志
     */
    String REPORT_TYPE = "report_type";

    String NON = "non";

    String DATA = "data";

    /**
     * Same value as ParamKeys.ID_LIST.
     */
    String ID_LIST = "idList";

    /**
     * ParamsExtImpl.getNetTypeParam uses this as the key of the current network type entry.
     */
    String NT = "nt";

    String NN = "nn";
    /**
     * 事件时间
     */
    String EVENT_TIME = "event_time";
    /**
     * 事件id
     */
    String EVENT_ID = "event_id";

    String PARAMS = "params";

    String SESSION = "session";

    String SEN = "sen";

    String START_TIME = "start_time";

    String DURATION = "duration";

    String TASKS = "tasks";

    String INTERCEPT_PIERCE = "intercept_pierce";

    String PRE_PARAMS = "preparams";

    String TRACE_ID = "trace_id";

    String TR = "tr";

    /**
     * 事件类型
     */
    String EVENT_TYPE = "event_type";

    /**
     * 序号
     */
    String INDEX = "index";

    String V_COM = "v_com";

    String EXT = "ext";

    /**
     * 表示前台事件
     */
    String FOREGROUND = "foreground";
}
