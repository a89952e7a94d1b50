package com.vivo.analytics.internal.cache;

import com.vivo.analytics.internal.log.Logger;

/**
 * Logs each database operation of the SDK's stores with its result (debug builds only).
 */
public class CacheLogger {
    public static final String TAG = "CacheLogger";

    public void log(String from, String operation, String result) {
        Logger.debug(TAG, (from != null ? from : "") + operation + " -> " + result);
    }
}
