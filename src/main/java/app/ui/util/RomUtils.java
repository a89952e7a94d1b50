/*
 * Reads the OS name and version by reflection on hidden platform classes and caches both in static
 * fields. Callers combine the two, as isFuntouchOs and BalanceAnimationUtils.blurEnabled do, to
 * gate version-specific behavior.
 */
package app.ui.util;

import android.text.TextUtils;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.lang.reflect.Method;

public class RomUtils {

    public static float osVersion = -1.0F;

    public static String osName;

    public static String getOsName() {
        // Only a non-empty name is cached. A failed lookup leaves the name empty or null, so every
        // later call tries again.
        if (!TextUtils.isEmpty(osName)) {
            return osName;
        }
        String name = null;
        try {
            Class<?> ftClazz = Class.forName("android.os.FtBuild");
            Method getOsNameMethod = ftClazz.getMethod("getOsName");
            osName = (String) getOsNameMethod.invoke(null);
        } catch (Exception e) {
            CompatUtils.logWarn("RomUtils", "getOsVersion error :" + e);
        }
        // This fallback reads a system property with an empty default when the first lookup threw
        // or returned an empty name.
        if (TextUtils.isEmpty(osName)) { //通过SystemProperties获取ro.vivo.os.name属性
            try {
                Class<?> SystemPropertiesClass =
                        Class.forName("android.os.SystemProperties");
                Method get = SystemPropertiesClass.getDeclaredMethod(
                        "get", String.class, String.class);
                get.setAccessible(true);
                name = (String) get.invoke(null, "ro.vivo.os.name", "");
            } catch (Exception e) {
                CompatUtils.logWarn("RomUtils", "getOsVersionBelowArdQ error :" + e);
            }
            osName = name;
        }

        return osName;
    }

    /**
     * 默认值为-1.0f.
     */
    public static float getOsVersion() {
        // Only a positive version counts as cached, so after a failure each call repeats both
        // lookups.
        if (osVersion > 0) {
            return osVersion;
        }
        try {
            Class<?> ftClazz = Class.forName("android.os.FtBuild");
            Method getFuntouchOsVersion = ftClazz.getMethod("getOsVersion");
            osVersion = Float.parseFloat((String) getFuntouchOsVersion.invoke(null));
        } catch (Exception e) {
            CompatUtils.logWarn("RomUtils", "getOsVersion error :" + e);
        }
        if (osVersion < 0) { //通过反射获取vivo版本号
            try {
                Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method get = SystemPropertiesClass.getDeclaredMethod(
                        "get", String.class, String.class);
                get.setAccessible(true);
                String osVersionName = (String) get.invoke(null, "ro.vivo.rom.version", "@><@");
                // The first four characters of the property are dropped before parsing. A short or
                // non-numeric value throws, and the version is reset to -1.
                osVersion = Float.parseFloat(
                        osVersionName.substring(4));
            } catch (Exception e) {
                osVersion = -1.0F;
                CompatUtils.logWarn("RomUtils", "getOsVersionBelowArdQ error :" + e);
            }
        }
        return osVersion;
    }

    /**
     * 是否是14及以上版本的FuntouchOs系统.
     */
    public static boolean isFuntouchOs() {
        // Both lookups are cached once they succeed, so after that this check does no reflection.
        return getOsVersion() >= 14 && "Funtouch".equals(getOsName());
    }
}
