/*
 * Wraps Settings.System reads and writes. A null resolver or an empty name returns a fixed
 * fallback or does nothing, and exceptions from the platform call are logged, with a full trace in
 * debug mode, then swallowed.
 */
package com.vivo.analytics.core.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

/**
 * 系统Settings工具类
 *
 */
public final class SystemSettingUtils {
    public static final String TAG = "SystemSettingUtils";
    /**
     * Null fallback returned by getStringOrNull.
     */
    public static final String NULL_STRING = null;

    /**
     * Returns 0 for bad arguments, and also when the platform throws because the setting is
     * missing or is not an integer, so a stored 0 cannot be told from an absent one.
     */
    public static int getInt(ContentResolver contentResolver, String name) {
        int value = 0;
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return value;
        }
        try {
            value = Settings.System.getInt(contentResolver, name);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getInt exception", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("getInt exception: "), TAG);
            }
        }
        return value;
    }

    /**
     * Same fallbacks as getInt, returning 0 as a long.
     */
    public static long getLong(ContentResolver contentResolver, String name) {
        long value = 0;
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return value;
        }
        try {
            value = Settings.System.getLong(contentResolver, name);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getLong exception", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("getLong exception: "), TAG);
            }
        }
        return value;
    }

    /**
     * defaultVal is returned only for bad arguments or an exception. For a setting that does not
     * exist the platform returns null, which replaces the default.
     */
    public static String getString(ContentResolver contentResolver, String name, String defaultVal) {
        String value = defaultVal;
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return value;
        }
        try {
            value = Settings.System.getString(contentResolver, name);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getString Exception", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("getString Exception: "), TAG);
            }
        }
        return value;
    }

    /**
     * Null for bad arguments, a failed read or a setting that does not exist.
     */
    public static String getStringOrNull(ContentResolver contentResolver, String name) {
        String value = NULL_STRING;
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return value;
        }
        try {
            value = Settings.System.getString(contentResolver, name);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getString Exception: ", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("getString Exception: "), TAG);
            }
        }
        return value;
    }

    /**
     * The platform refuses writes from apps without permission to change system settings by
     * throwing a SecurityException. That exception is caught here, so the caller gets no sign that
     * the value was not stored.
     */
    public static void putInt(ContentResolver contentResolver, String name, int value) {
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return;
        }
        try {
            Settings.System.putInt(contentResolver, name, value);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "putInt exception: ", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("putInt exception: "), TAG);
            }
        }
    }

    public static void putLong(ContentResolver contentResolver, String name, long value) {
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return;
        }
        try {
            Settings.System.putLong(contentResolver, name, value);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "putLong exception: ", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("putLong exception: "), TAG);
            }
        }
    }

    /**
     * Null or empty values are skipped, so this cannot store an empty string.
     */
    public static void putString(ContentResolver contentResolver, String name, String value) {
        if (contentResolver == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            Settings.System.putString(contentResolver, name, value);
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "putString exception: ", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("putString exception: "), TAG);
            }
        }
    }

}
