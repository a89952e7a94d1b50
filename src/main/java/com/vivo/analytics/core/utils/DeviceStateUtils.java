/*
 * Holds process-wide device state in static fields: screen on, battery percentage, a cached
 * power-save flag and the OS name. Screen and battery values are written through the setters, for
 * example by DeviceStateObserver's receivers, while isScreenOn and getBatteryLevel only read the
 * atomics. Power-save mode comes straight from a system setting on Funtouch; on other systems it
 * comes from PowerManager and is cached for ten seconds. The OS name is resolved by reflection, or
 * from a system property, and reused once it is non-empty.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import app.util.text.StringUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeviceStateUtils {
    public static final String TAG = "DeviceStateUtils";
    private static final String OS_NAME = "ro.vivo.os.name";
    /**
     * elapsedRealtime of the last non-Funtouch recomputation; 0 until the first one.
     */
    public volatile static long lastPowerSaveCheck = 0;

    // 当前设备屏幕亮暗
    public static AtomicBoolean screenOn = new AtomicBoolean(true);
    // 当前设备电池电量(0-100)
    public static AtomicInteger batteryLevel = new AtomicInteger(100);
    // 当前设备是否处于省电模式
    public static AtomicBoolean powerSaveMode = new AtomicBoolean(false);
    /**
     * Empty means not yet resolved. readOsName retries while it stays empty, including when
     * reflection returned null.
     */
    public static volatile String cachedOsName = "";

    public final static Object osNameLock = new Object();

    public static boolean isPowerSaveType(Context context) {
        final int powerType = Settings.System.getInt(context.getContentResolver(),
                "power_save_type", 1);
        // Only a stored value of 2 counts as power-save; an absent setting reads as 1, meaning not
        // power-save.
        return powerType == 2;
    }

    public static int getBatteryCapacity(Context context) {
        BatteryManager manager = context.getSystemService(BatteryManager.class);
        // BATTERY_PROPERTY_CAPACITY is already a percentage; DeviceStateObserver uses it to seed
        // batteryLevel before its receiver is registered.
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * 获取系统名称
     */
    public static String getOsName() {
        return readOsName();
    }

    /**
     * 是否处于省电模式，非 Funtouch 系统的结果缓存 10 秒
     */
    public static boolean isPowerSaveModeCached(final Context context) {
        // fos 直接计算
        String osName = getOsName();
        final boolean isFuntouchOs = "Funtouch".equals(osName);
        if (isFuntouchOs){
            boolean isSavePowerMode = isPowerSaveType(context);
            if (Logger.DEBUG) {
                StringUtils.logConcatBoolean("fos, calculate directly, isSavePowerMode: ", isSavePowerMode, TAG);
            }
            return isSavePowerMode;
        } else {
            // 超过 10 秒钟则重新计算，否则取上次结果
            final boolean res;
            // Math.abs makes a timestamp in the future count like one in the past. For example,
            // recomputed at 50000 ms and called at 57000 ms gives 7000 < 10000, so the cached
            // value is returned; at 61000 ms it is recomputed.
            if (Math.abs(SystemClock.elapsedRealtime() - lastPowerSaveCheck) < 10000) {
                res = powerSaveMode.get();
                if (Logger.DEBUG) {
                    StringUtils.logConcatBoolean("vos, get from cache, isSavePowerMode: ", res, TAG);
                }
            } else {
                // The timestamp is set before the query, so the ten-second window starts even when
                // isPowerSaveMode fails and reports false.
                lastPowerSaveCheck = SystemClock.elapsedRealtime();
                final boolean isSavePowerMode = isPowerSaveMode(context);
                res = isSavePowerMode;
                powerSaveMode.set(isSavePowerMode);
                if (Logger.DEBUG) {
                    StringUtils.logConcatBoolean("vos, calculate from cross-process, isSavePowerMode: ",
                        isSavePowerMode, TAG);
                }
            }
            return res;
        }
    }

    public static boolean isPowerSaveMode(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        } catch (Throwable e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "isPowerSaveMode Exception:", e);
            } else {
                StringUtils.logThrowable(e, StringUtils.newBuilder("isPowerSaveMode Exception:"), TAG);
            }
        }
        return false;
    }

    public static String readOsName() {
        // A lock-free fast path on the volatile field. The same check inside the lock stops
        // threads that waited behind a successful resolver from repeating the reflection.
        if (!TextUtils.isEmpty(DeviceStateUtils.cachedOsName)) {
            if (Logger.DEBUG) {
                Logger.debug(TAG,
                    StringUtils.newBuilder("getOsNameByReflection, use cached reflection to get os name (osName): ")
                        .append(DeviceStateUtils.cachedOsName).toString());
            }
            return DeviceStateUtils.cachedOsName;
        }
        synchronized (osNameLock) {
            if (!TextUtils.isEmpty(DeviceStateUtils.cachedOsName)) {
                // double check
                if (Logger.DEBUG) {
                    Logger.debug(TAG,
                        "getOsNameByReflection, use reflection to get os name (osName): "
                            + DeviceStateUtils.cachedOsName);
                }
                return cachedOsName;
            }
            try {
                Class cls = Class.forName("android.os.FtBuild");
                Method method = cls.getMethod("getOsName");
                DeviceStateUtils.cachedOsName = (String) method.invoke(null);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "getOsNameByReflection, use reflection to get os name " +
                        "(osName): " + DeviceStateUtils.cachedOsName);
                }
            } catch (Throwable e) {
                // 反射失败时改读系统属性
                String prop = SystemPropertiesReader.getStringWithDefault(OS_NAME, "");
                if (!TextUtils.isEmpty(prop)) {
                    DeviceStateUtils.cachedOsName = prop;
                }
                Logger.error(TAG, "Exception: exception in getOsNameByReflection");
            }
            return cachedOsName;
        }

    }

    /**
     * 是否当前亮屏
     */
    public static boolean isScreenOn() {
        return screenOn.get();
    }

    /**
     * 电量百分比(0-100)
     */
    public static int getBatteryLevel() {
        return batteryLevel.get();
    }


    public static void setScreenOn(boolean isScreenOn) {
        screenOn.set(isScreenOn);
    }

    public static void setBatteryLevel(int level) {
        batteryLevel.set(level);
    }
}
