/*
 * Reads a device type and a tier level from vendor framework classes by reflection, falling back
 * to fixed values when the class or method is missing or fails. The device type is cached in a
 * static field after the first lookup, and isTablet compares that cached value with "tablet".
 */
package com.vivo.analytics.core.utils;

import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import app.util.text.StringUtils;

import java.lang.reflect.Method;

public class DeviceUtil {

    public final static String TAG = "DeviceUtil";

    public static String cachedDeviceType = "";

    /**
     * 获取设备类型
     *
     * @return 设备类型，获取不到时默认为 phone
     */
    public static String getDeviceType() {
        // After the first call the cache always holds a non-empty value, either the reflected type
        // or "phone". Reflection therefore runs once per process unless two threads both find the
        // cache empty at the same time.
        if (!TextUtils.isEmpty(cachedDeviceType)) {
            return cachedDeviceType;
        }
        String deviceType = "";
        try {
            Class<?> clz = Class.forName("android.util.FtDeviceInfo");
            Method deviceTypeMethod = clz.getMethod("getDeviceType");
            Object result = deviceTypeMethod.invoke(null);
            if (result instanceof String) {
                deviceType = (String) result;
            } else {
                deviceType = "";
            }
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("getDeviceType failed: "), TAG);
        }

        // 获取不到时，默认是手机
        if (TextUtils.isEmpty(deviceType)) {
            deviceType = "phone";
        }

        cachedDeviceType = deviceType;
        return deviceType;
    }

    /**
     * 获取梯队等级，获取失败时返回 0
     */
    public static int getTierLevel() {
        // Non-overseas builds return 0 without reflecting. A null or non-Integer result fails the
        // unboxing cast, which is caught and also gives 0.
        if (!DeviceProperties.OVERSEAS) return 0;
        try {
            Class<?> clz =
                    Class.forName("android.os.FtBuild");
            Method tierLevelMethod = clz.getMethod("getTierLevel");
            Object object = tierLevelMethod.invoke(null);
            return (int) object;
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getTierLevel exception", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("getTierLevel exception: "), TAG);
            }
        }
        return 0;
    }

    public static boolean isTablet() {
        return "tablet".equals(getDeviceType());
    }
}
