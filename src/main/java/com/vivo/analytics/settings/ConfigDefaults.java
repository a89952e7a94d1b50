/*
 * Default values and unit conversions for the report configuration. The time constants are
 * computed with TimeUnit, so each comes out in the unit its name states; for example, a week is 7
 * × 24 × 60 = 10080 minutes.
 */
package com.vivo.analytics.settings;

import java.util.concurrent.TimeUnit;

public interface ConfigDefaults {

    /** 默认为3 */
    int DEFAULT_DELAY = 3;

    /** 默认为50 */
    int DEFAULT_LIMIT_COUNT = 50;

    /** 默认为100 */
    int DEFAULT_UP_SIZE = 100;

    /** 默认为3000 */
    int DEFAULT_MAX_SIZE = 3000;

    /**
     * The value -1 matches the literal fallback the config parser uses for netType, delayNetType,
     * spl and the limit keys when they are absent.
     */
    int DISABLED = -1;

    int DEFAULT_ZERO = 0;

    int DEFAULT_ZERO_ALT = 0;

    int DEFAULT_RETRY_TIMES = 5;

    int DEFAULT_RETRY_COUNT = 30;

    /** 默认的刷新时间 */
    long DEFAULT_REFRESH_INTERVAL = TimeUnit.DAYS.toMinutes(7);

    /** 一小时在分钟单位下的值 */
    long HOUR_IN_MINUTES = TimeUnit.HOURS.toMinutes(1);

    /** 一周在分钟单位下的值 */
    long WEEK_IN_MINUTES = TimeUnit.DAYS.toMinutes(7);

    /** 一小时在毫秒单位下的值 */
    long HOUR_IN_MILLIS = TimeUnit.HOURS.toMillis(1);

    /** 十五天在毫秒单位下的值 **/
    long DEFAULT_DATA_EXPIRATION = TimeUnit.DAYS.toMillis(15);
}
