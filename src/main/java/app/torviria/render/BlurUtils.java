/*
 * Turns a hidden G2 material style on or off for a view, and can clear a view's material, through
 * methods found by reflection. setBlurG2Style invokes the style method only if a one-time system
 * feature check reports version 2 or higher and the current configuration mode is 2. It then asks
 * DebugOverlayUtils to add or clear a G2 badge. Reflected method handles are cached in static
 * fields after the first lookup and reused on later calls.
 */
package app.torviria.render;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import java.lang.reflect.Method;

/**
 * 模糊工具
 */
public class BlurUtils {

    // 是否校验系统属性
    public static boolean featureCheckEnabled = true;

    // 设置材质开关
    public static Method enableMaterialG2StyleMethod = null;
    /**
     * Looked up from the class of the first target view and reused for every later call.
     */
    public static Method clearMaterialMethod = null;

    // 检测系统特性的反射方法
    public static Method isFeatureSupportMethod = null;
    public static Method getFeatureAttributeMethod = null;
    public static Method getSpaceSystemModeMethod = null;
    /**
     * Result of the feature check; it means something only once systemFeaturesChecked is true.
     */
    public static boolean mSpaceSystemSupport = false;
    /**
     * Set before the reflective lookup, so a failed check is never retried in this process.
     */
    public static boolean systemFeaturesChecked = false;

    /**
     * 开启材质 g2 风格
     */
    public static void setBlurG2Style(View view, boolean enable) {
        if (TorviRiaLog.debugEnabled) {
            TorviRiaLog.logInfo("VBlurUtils", "setMaterialG2Style-enable:" + enable);
        }
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        boolean needEnable = false;
        // needEnable becomes true only when the feature check is on and both the feature test and
        // the configuration mode pass.
        if (featureCheckEnabled) {
            boolean isSpaceSystemEnabled = isSpaceSystemEnabled();
            if (isSpaceSystemEnabled) {
                boolean systemConfigSwitch = getSystemBlurSwitchByConfig(context);
                if (systemConfigSwitch) {
                    needEnable = true;
                }
            }
        }
        // 启用样式方可设置 g2 风格
        if (needEnable) {
            if (enableMaterialG2StyleMethod == null) {
                enableMaterialG2StyleMethod = ReflectUtils.findMethod(view, "enableMaterialG2Style", new Class<?>[]{boolean.class});
            }
            try {
                // Any exception here, including one from a null method handle, is logged as a
                // warning and the badge is left unchanged.
                enableMaterialG2StyleMethod.invoke(view, enable);
                // Runs only after the invoke succeeds; with the G2 tag, the badge appears only in
                // debugG2 mode.
                DebugOverlayUtils.setDebugOverlay(view, enable, "G2");
            } catch (Exception e) {
                TorviRiaLog.logWarn("VBlurUtils", "setMaterialG2Style fail:" + e.getMessage());
            }
        }
    }

    /**
     * 系统是否支持 spacesystem 且版本不低于 2，只检测一次
     */
    private static boolean isSpaceSystemEnabled() {
        if (!systemFeaturesChecked) {
            systemFeaturesChecked = true;
            try {
                Class<?> cl = Class.forName("android.util.FtFeature");
                if (isFeatureSupportMethod == null) {
                    isFeatureSupportMethod = cl.getDeclaredMethod("isFeatureSupport", String.class);
                    isFeatureSupportMethod.setAccessible(true);
                }
                // A null or false answer leaves support false without asking for the version.
                Boolean supportNew = (Boolean) isFeatureSupportMethod.invoke(null, "vivo.software.spacesystem");
                if (supportNew != null && supportNew) {
                    if (getFeatureAttributeMethod == null) {
                        getFeatureAttributeMethod = cl.getDeclaredMethod("getFeatureAttribute", String.class, String.class, String.class);
                        getFeatureAttributeMethod.setAccessible(true);
                    }
                    // The version attribute defaults to 1, which fails the >= 2 test. A
                    // non-numeric value makes parseInt throw, and the catch below also yields
                    // false.
                    String version = (String) getFeatureAttributeMethod.invoke(cl, "vivo.software.spacesystem", "version", "1");
                    mSpaceSystemSupport = Integer.parseInt(version) >= 2;
                } else {
                    mSpaceSystemSupport = false;
                }
            } catch (Exception e) {
                mSpaceSystemSupport = false;
                TorviRiaLog.logWarn("VBlurUtils", "isFeatureSupport failed: " + e.toString());
            }
        }
        return mSpaceSystemSupport;
    }

    /**
     * 根据 Configuration 的 spaceSystemMode 判断是否启用模糊，取不到时按 2 处理
     */
    private static boolean getSystemBlurSwitchByConfig(Context context) {
        boolean result = false;
        // 2 is the enabling value, so any failure below falls back to enabled.
        int value = 2;
        // A missing context or configuration counts as enabled, matching the default of 2.
        if (context == null) {
            TorviRiaLog.logInfo("VBlurUtils", "getSystemBlurSwitchByConfig-context is null");
            return true;
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null) {
            TorviRiaLog.logInfo("VBlurUtils", "getSystemBlurSwitchByConfig-configuration is null");
            return true;
        }
        try {
            if (getSpaceSystemModeMethod == null) {
                // Cached from the first Configuration's class and reused afterwards.
                getSpaceSystemModeMethod = configuration.getClass().getDeclaredMethod("getSpaceSystemMode");
                getSpaceSystemModeMethod.setAccessible(true);
            }
            value = (int) getSpaceSystemModeMethod.invoke(configuration);
            if (TorviRiaLog.debugEnabled) {
                TorviRiaLog.logInfo("VBlurUtils", "GetSpaceSystemMode success-value:" + value);
            }
        } catch (Exception e) {
            if (TorviRiaLog.debugEnabled) {
                TorviRiaLog.logWarn("VBlurUtils", "GetSpaceSystemMode error");
            }
            value = 2;
        }
        // Only mode 2 enables: a reported 1 returns false, while a reflection failure returns
        // true.
        result = value == 2;
        return result;
    }

    /**
     * 清除 view 的材质
     */
    public static void clearBlur(View target) {
        // The handle is found on the first target's class and cached. Any invoke failure is logged
        // at info level, which prints only when TorviRiaLog debugging is on.
        if (clearMaterialMethod == null) {
            clearMaterialMethod = ReflectUtils.findMethod(target, "clearMaterial", new Class<?>[]{});
        }
        try {
            clearMaterialMethod.invoke(target);
            if (TorviRiaLog.debugEnabled) {
                TorviRiaLog.logInfo("VBlurUtils", "clearMaterial success");
            }
        } catch (Exception e) {
            TorviRiaLog.logInfo("VBlurUtils", "clearMaterial error:" + e.getMessage());
        }
    }
}
