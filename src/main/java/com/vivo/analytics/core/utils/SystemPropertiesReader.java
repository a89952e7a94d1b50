/*
 * Reads Android's hidden SystemProperties class through reflection. The class is resolved once in
 * the static block, and each getter's Method is resolved on first use and then cached in a static
 * field. Every getter catches any Throwable and returns the caller's default, or "" for getString.
 */
package com.vivo.analytics.core.utils;

import java.lang.reflect.Method;

public class SystemPropertiesReader {
    public static final String TAG = "SystemProperties";
    public static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";

    public static Class<?> systemPropertiesClass;
    public static Method getStringMethod;
    public static Method getStringWithDefaultMethod;
    public static Method getIntMethod;
    public static Method getLongMethod;
    public static Method getBooleanMethod;

    static {
        try {
            // On failure the class stays null, so each later lookup throws inside its getter and
            // the default is returned.
            systemPropertiesClass = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
        } catch (Throwable th) {}
    }

    public static int getInt(String key, int def) {
        int result;

        try {
            if (getIntMethod == null) {
                getIntMethod = systemPropertiesClass.getMethod("getInt", String.class, Integer.TYPE);
            }
            result = (Integer) getIntMethod.invoke(null, key, def);
            return result;
        } catch (Throwable th) {
            return def;
        }

    }

    public static long getLong(String key, long def) {
        long result;

        try {
            if (getLongMethod == null) {
                getLongMethod = systemPropertiesClass.getMethod("getLong", String.class, Long.TYPE);
            }

            result = (Long) getLongMethod.invoke(null, key, def);
            return result;
        } catch (Throwable th) {
            return def;
        }

    }

    /**
     * The platform also returns "" for an unset key, so an absent property and a failed read look
     * the same.
     */
    public static String getString(String key) {
        String value = "";
        try {
            if (getStringMethod == null) {
                getStringMethod = systemPropertiesClass.getMethod("get", String.class);
            }

            value = (String) getStringMethod.invoke(null, key);

        } catch (Throwable th) {
            value = "";
        }
        return value;
    }

    /**
     * The platform's two-argument get returns def for an unset or empty property, which lets
     * callers compare the result with their own default.
     */
    public static String getStringWithDefault(String key, String def) {
        String value = "";
        try {
            // Not locked; racing first calls may each look the method up and store equivalent
            // handles.
            if (getStringWithDefaultMethod == null) {
                getStringWithDefaultMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            }

            value = (String) getStringWithDefaultMethod.invoke(null, key, def);

        } catch (Throwable th) {
            value = def;
        }

        return value;
    }

    public static boolean getBoolean(String key, boolean def) {
        boolean value;
        try {
            if (getBooleanMethod == null) {
                getBooleanMethod = systemPropertiesClass.getMethod("getBoolean", String.class, Boolean.TYPE);
            }

            value = (Boolean) getBooleanMethod.invoke(null, key, def);
        } catch (Throwable th) {
            value = def;
        }
        return value;
    }
}
