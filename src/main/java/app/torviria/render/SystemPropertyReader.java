/*
 * Reads integer system properties through the hidden SystemProperties class and caches the class
 * and method handles in static fields. DebugOverlayUtils also fills these fields for its string
 * lookup.
 */
package app.torviria.render;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;

/**
 * 系统属性工具
 * SystemProperties 为隐藏接口，故使用反射的方式进行获取
 */
public class SystemPropertyReader {

    public static Class<?> systemPropertiesClass;
    public static Method getMethod;
    public static Method getIntMethod;

    /**
     * 通过反射方式动态获取整型系统属性
     */
    @SuppressLint("PrivateApi")
    public static int getSystemPropertyInt(String key, int def) {
        // Any failure, whether a missing class or method or an error during invoke, is logged and
        // the default is returned. For example, getSystemPropertyInt(key, 0) yields 0 when the
        // lookup fails.
        try {
            if (getIntMethod == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
            }
            return (int) getIntMethod.invoke(systemPropertiesClass, key, def);
        } catch (Throwable e) {
            TorviRiaLog.logInfo("SystemProperties", "get(<int>), e = " + e);
        }
        return def;
    }
}
