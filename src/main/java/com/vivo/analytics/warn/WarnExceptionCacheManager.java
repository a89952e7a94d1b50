/*
 * Static entry points that lazily build one shared WarnExceptionCache and forward report checks
 * and exception records to it. getCache uses double-checked locking on LOCK with a volatile
 * instance, so the first caller's context and process name fix the cache and later arguments are
 * ignored. Because the cache takes the calling thread's looper, the first caller's thread is the
 * one that runs all recorded work.
 */
package com.vivo.analytics.warn;

import android.content.Context;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

public class WarnExceptionCacheManager {
	public static final String TAG = "WarnExceptionCache";

    public static volatile WarnExceptionCache instance;

    /**
     * The first call of either method also builds the cache, which loads the stored counts.
     */
    public static void checkReportException(Context ctx, String processName){
        if (Logger.enabled){Logger.debug(TAG, "checkReportException.");}
        final WarnExceptionCache cache = getCache(ctx, processName);
        if(cache == null){
            Logger.warn(TAG, "checkReportException Error, None Valid " + TAG + "! ");
            return;
        }
        cache.checkAndReport();
    }

    public static void addException(Context ctx, String processName, String eventId, Exception exception){
        if (Logger.enabled){Logger.debug(TAG, StringUtils.newBuilder("addException: ").append(exception.getMessage()).toString());}
        final WarnExceptionCache cache = getCache(ctx, processName);
        if(cache == null){
            Logger.warn(TAG, "addException Error, None Valid " + TAG + "! ", exception);
            return;
        }
        cache.addException(eventId, exception);
    }

    public static final byte[] LOCK = new byte[1];
    public static WarnExceptionCache getCache(Context ctx, String processName){
        if(instance == null){
            synchronized (LOCK){
                if(instance == null){
                    instance = new WarnExceptionCache(ctx, processName);
                }
            }
        }
        return instance;
    }
}
