package com.vivo.analytics.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe JSON readers. A null object or an absent key gives the default. The get* readers take
 * the value strictly (getInt of "abc" fails) and report a present but unreadable value to the
 * listener, if any, before giving the default; the opt* readers coerce leniently like
 * JSONObject.opt*.
 */
public final class JsonUtils {

    /**
     * Told about each key whose value was present but could not be read as the wanted type.
     */
    public interface ParseErrorListener {
        void onParseError(String key, Object value);
    }

    private JsonUtils() {
    }

    private static boolean has(JSONObject json, String key) {
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }

    private static void report(JSONObject json, String key, ParseErrorListener listener) {
        if (listener != null) {
            listener.onParseError(key, json.opt(key));
        }
    }

    public static int getInt(JSONObject json, String key, int def) {
        return getInt(json, key, def, null);
    }

    public static int getInt(JSONObject json, String key, int def, ParseErrorListener listener) {
        if (!has(json, key)) {
            return def;
        }
        try {
            return json.getInt(key);
        } catch (Exception e) {
            report(json, key, listener);
            return def;
        }
    }

    public static long getLong(JSONObject json, String key, long def) {
        return getLong(json, key, def, null);
    }

    public static long getLong(JSONObject json, String key, long def, ParseErrorListener listener) {
        if (!has(json, key)) {
            return def;
        }
        try {
            return json.getLong(key);
        } catch (Exception e) {
            report(json, key, listener);
            return def;
        }
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        return getBoolean(json, key, def, null);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def, ParseErrorListener listener) {
        if (!has(json, key)) {
            return def;
        }
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            report(json, key, listener);
            return def;
        }
    }

    public static String getString(JSONObject json, String key, String def) {
        return getString(json, key, def, null);
    }

    public static String getString(JSONObject json, String key, String def, ParseErrorListener listener) {
        if (!has(json, key)) {
            return def;
        }
        try {
            return json.getString(key);
        } catch (Exception e) {
            report(json, key, listener);
            return def;
        }
    }

    /**
     * Null when absent or not an object.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        return has(json, key) ? json.optJSONObject(key) : null;
    }

    /**
     * Null when absent or not an array.
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        return has(json, key) ? json.optJSONArray(key) : null;
    }

    public static String optString(JSONObject json, String key, String def) {
        return json != null && key != null ? json.optString(key, def) : def;
    }

    public static int optInt(JSONObject json, String key, int def) {
        return json != null && key != null ? json.optInt(key, def) : def;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean def) {
        return json != null && key != null ? json.optBoolean(key, def) : def;
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        return json != null && key != null ? json.optJSONObject(key) : null;
    }
}
