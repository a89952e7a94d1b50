/*
 * Small shared helpers: a worker-pool size derived from the CPU count, readable names for event
 * types and identifier bit flags, parsing of a bracketed comma list, quiet closing of streams, and
 * time and hex formatting.
 */
package com.vivo.analytics.core.utils;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps CPU_COUNT - 1 into the range 2..4, for example 8 cores give min(7,4)=4 and 2 cores
     * give max(2,1)=2.
     */
    public static final int THREAD_POOL_SIZE =
        Math.max(2, Math.min(CPU_COUNT - 1, 4));

    /**
     * Any type other than the four listed maps to "unKnow".
     */
    public static String eventTypeToString(int eventType) {
        String value = "unKnow";
        switch (eventType) {
            case Event.EVENT_TYPE_TRACE:
                value = "trace";
                break;
            case Event.EVENT_TYPE_SINGLE:
                value = "single";
                break;
            case Event.EVENT_TYPE_MONITOR:
                value = "monitor";
                break;
            case Event.EVENT_TYPE_WARN:
                value = "warn";
                break;
            default:
                break;
        }
        return value;
    }


    public static List<String> parseList(String info) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(info)) {
            return result;
        }
        // Removes every space and square bracket, for example "[a, b,,c]" becomes "a,b,,c", which
        // yields [a, b, c] because empty pieces are skipped below.
        info = info.replaceAll(" |\\[|\\]", "");
        if (TextUtils.isEmpty(info)) {
            return result;
        }
        // Text without a comma becomes a single element, so "[a]" gives [a].
        if (!info.contains(",")) {
            result.add(info);
            return result;
        }
        String[] split = info.split(",");
        if (split == null || split.length <= 0) {
            return result;
        }
        for (String s : split) {
            if (!TextUtils.isEmpty(s)) {
                result.add(s);
            }
        }
        return result;
    }


    /**
     * Null is ignored and an `IOException` is logged, not thrown; other exceptions from `close`
     * still propagate.
     */
    public static final void closeQuietly(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                if(Logger.debugEnabled){
                    Logger.w(TAG,"closeIO Exception:",e);
                }else {
                    Logger.w(TAG,StringUtils.newBuilder("closeIO Exception:").append(e.getMessage()).toString());
                }
            }
        }
    }

    public static byte[] formatTimeBytes(long time) {
        Date date = new Date(time);
        // A new formatter is built on each call because `SimpleDateFormat` is not thread-safe; it
        // uses the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date).getBytes();
    }

    /**
     * Zero or any negative value gives "[]"; otherwise each set bit from 0x1 to 0x200 adds its
     * name with a trailing comma, for example 0x18 gives "[aaid,oaid,]", and higher bits are
     * ignored.
     */
    public static String getIdentifierName(int flags) {
        if(flags <= 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[")
                .append((flags & 0x1) == 0x1 ? "imei," : "")
                .append((flags & 0x2) == 0x2 ? "emmc_id," : "")
                .append((flags & 0x4) == 0x4 ? "user_id," : "")
                .append((flags & 0x8) == 0x8 ? "aaid," : "")
                .append((flags & 0x10) == 0x10 ? "oaid," : "")
                .append((flags & 0x20) == 0x20 ? "vaid," : "")
                .append((flags & 0x40) == 0x40 ? "udid," : "")
                .append((flags & 0x80) == 0x80 ? "gaid," : "")
                .append((flags & 0x100) == 0x100 ? "guid," : "")
                .append((flags & 0x200) == 0x200 ? "sn," : "")
                .append("]");
        return sb.toString();
    }

    /**
     * For example 255 gives "255[0xff]"; negatives show two's-complement hex, so -1 gives
     * "-1[0xffffffff]".
     */
    public static String formatWithHex(int value) {
        return value + "[0x" + Integer.toHexString(value) + "]";
    }
}
