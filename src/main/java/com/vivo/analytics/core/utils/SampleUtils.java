/*
 * Makes a repeatable sampling decision for a string key by folding its hash to a small number and
 * comparing that number with the configured rate.
 */
package com.vivo.analytics.core.utils;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

public class SampleUtils {
    public static final String TAG = "SampleUtil";

    public static boolean isSampled(int cfgSampleval, String origin) {
        if(Logger.isDebug){
            Logger.debug(TAG, "origin:"+origin);
        }

        if(TextUtils.isEmpty(origin))return false;

        if(Logger.isDebug){
            Logger.debug(TAG, "sampleVal:"+cfgSampleval);
        }
        if(cfgSampleval <= 0)return false;

        int hash = origin.hashCode();
        if(Logger.isDebug){
            Logger.debug(TAG, "hash:"+hash);
        }
        // fold the hash into 16 bits, then take two middle digits as the sample value
        int result = (hash >>> 16) ^ (hash & 0x0000FFFF);
        if(Logger.isDebug){
            Logger.debug(TAG, "result of ^: "+result);
        }

        // Example: a folded value of 12345 has length 5, so characters 2–3 give 34, and a rate of
        // 50 samples it. Values below 100 are used as they are.
        String resultStr = String.valueOf(result);
        if(resultStr.length() >= 3) {
            result = Integer.parseInt(resultStr.substring(resultStr.length() / 2, resultStr.length() / 2 + 2));
        }

        if(Logger.isDebug){
            Logger.debug(TAG, "sample value:" + result);
        }
        return cfgSampleval >= result;
    }
}
