/*
 * Applies a blur material to a view by calling hidden View methods through reflection, each looked
 * up once and cached in a static Method field. applyWidgetBlur reads the host view's attribute
 * Bundle. When the Bundle carries a "widgetBlurValues" array, those values go straight to
 * applyBlurParams and are saved comma-joined in SharedPreferences from a pool thread. Otherwise
 * restoreBlurParams reads the saved string, or a built-in default, off the calling thread and
 * applies it. applyBlurParams parses positional string fields and calls the setters in a fixed
 * order, ending with the corner radius. Each setter catches and logs its own exceptions.
 */
package app.widget.blur;

import static app.util.text.StringUtils.logConcatException;
import static app.util.text.StringUtils.logException;
import static app.widget.compat.PopupWidgetCompat.CompatUtils.findAppWidgetHost;
import static app.widget.compat.PopupWidgetCompat.CompatUtils.invokeObjectMethod;
import static app.widget.compat.PopupWidgetCompat.CompatUtils.isAttachedToHiboard;
import static app.widget.compat.PopupWidgetCompat.CompatUtils.logInfo;

import android.appwidget.AppWidgetHostView;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import app.ui.util.ThreadPoolUtil;

import com.vivo.ese.widget.view.CustomWidget;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

public class BlurUtils {
    /**
     * Overwritten by applyCornerRadius once it reaches the secure-setting read, including with 0
     * when neither the setting nor the host Bundle supplies a radius; 52 holds only until then.
     */
    public static float cornerRadius = 52.0F; // 默认值

    /**
     * Each Method field is filled on the first successful lookup so later calls skip Class.forName
     * and getDeclaredMethod; a failed lookup leaves it null, so the lookup is tried again on the
     * next call.
     */
    public static Method materialCustomizedMethod;
    public static Method setMaterialMethod;
    public static Method drawFullContentMethod;
    public static Method forceUpdateBgMethod;
    public static Method groupIdMethod;
    public static Method cornerRadiusMethod;
    /**
     * The 13-argument setMaterialCustomized overload, kept apart from materialCustomizedMethod's
     * 10-argument one and filled by getCustomized2Method.
     */
    public static Method customized2Method;
    public static Method blurIterationMethod;

    // 主线程回调
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * The Bundle comes from the host's hidden getViewAttribute method. A null Bundle or a missing
     * array falls back to restoreBlurParams with isNight = !isLight, so a light widget reads the
     * light key that this method writes. isLight is also passed on as needUpdateRadius.
     */
    public static void applyWidgetBlur(final Context appContext, AppWidgetHostView widgetView, View layer, final boolean isLight) {
        Bundle viewAttribute = (Bundle) invokeObjectMethod(widgetView, "getViewAttribute");
        StringBuilder sb;
        if (viewAttribute != null) {
            // The flag can only switch the G2 style on; false leaves the layer's current style
            // untouched.
            boolean isBlurUseG2 = viewAttribute.getBoolean("launcher_blur_use_g2", false);
            logInfo("VivoLiveBlurUtils","dealRealBlurView  isBlurUseG2 = " + isBlurUseG2);
            if (isBlurUseG2) {
                app.torviria.render.BlurUtils.setBlurG2Style(layer, true);
            }
            final String[] blurValues = viewAttribute.getStringArray("widgetBlurValues");
            if (blurValues != null){
                // Joins the array with commas, e.g. {"0","2","false"} becomes "0,2,false", the
                // same format restoreBlurParams later splits back.
                sb = new StringBuilder();
                for (int i = 0; i < blurValues.length ; i++) {
                    sb.append(blurValues[i]);
                    if (i != blurValues.length -1 ){
                        sb.append(",");
                    }
                }
                logInfo("VivoLiveBlurUtils","dealRealBlurView  builder = " + sb);
                // Applied synchronously on the calling thread before saving, so the view is
                // updated even if the save never runs.
                applyBlurParams(appContext,layer,blurValues,isLight);
                ThreadPoolUtil threadPoolUtil = ThreadPoolUtil.getInstance();
                final StringBuilder finalSb = sb;
                Runnable saveTask = new Runnable() {
                    @Override
                    public void run() {
                        // A widget that is not light writes "widget_blur_params_dark". The
                        // fallback paths below pass !isLight to restoreBlurParams, which then
                        // reads the key this block would have written.
                        boolean isDark = !isLight;
                        String widgetBlurParams = finalSb.toString();
                        if (appContext != null) {
                            // Mode 0 is MODE_PRIVATE; apply() commits to memory at once and writes
                            // to disk asynchronously.
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("CustomWidgetPrefs", 0).edit();
                            editor.putString("widget_blur_params_" + (isDark ? "dark" : "light"), widgetBlurParams);
                            editor.apply();
                        }
                    }
                };
                ThreadPoolExecutor executor = threadPoolUtil.executor;
                // With no executor the values stay applied but are not saved, so a later fallback
                // reads the previously saved string or the default.
                if (executor == null) {
                    return;
                }
                executor.execute(saveTask);
            }else {
                logInfo("VivoLiveBlurUtils","dealRealBlurView  blurValues = null");
                restoreBlurParams(appContext,layer,!isLight,isLight);
            }
        }else {
            logInfo("VivoLiveBlurUtils","dealRealBlurView  bundle = null");
            restoreBlurParams(appContext,layer,!isLight,isLight);
        }
    }

    /**
     * isNight picks the "dark" or "light" key. The preferences read runs in call() on the pool,
     * and onResult applies the result; mainHandler is handed to the pool utility together with the
     * task.
     */
    public static void restoreBlurParams(Context context, View blurView, boolean isNight,boolean needUpdateRadius){
        // A null view returns before any work, so nothing is read or applied.
        if (blurView == null){
            logInfo("VivoLiveBlurUtils","dealEmptyBlurs  blurView == null");
            return;
        }
        ThreadPoolUtil.getInstance().execute(new ThreadPoolUtil.ResultTask() {
            @Override
            public Object call() {
                String widgetBlurParams = "";
                // A null context leaves the string empty, which leads to the defaults in onResult.
                if (context != null){
                    widgetBlurParams = context.getSharedPreferences("CustomWidgetPrefs", 0).getString("widget_blur_params_" + (isNight ? "dark" : "light"), "");
                }
                logInfo("VivoLiveBlurUtils","dealRealTimeBlurring  widgetBlurParams = " + widgetBlurParams);
                return widgetBlurParams;
            }

            @Override
            public void onResult(Object result) {
                String widgetBlurParams = (String) result;
                logInfo("VivoLiveBlurUtils","onSuccess: widgetBlurParams->" + widgetBlurParams);
                // An empty or missing saved string falls back to a default: the dark key uses
                // defaultBlurValues and the light key uses defaultFullBlurValues. Both have 17
                // fields, so both take the 13-argument path and the blur-iteration step.
                if (!TextUtils.isEmpty(widgetBlurParams)){
                    // split drops trailing empty strings. A saved string with too few fields
                    // throws inside applyBlurParams, where it is caught and logged.
                    String[] splits = widgetBlurParams.split(",");
                    applyBlurParams(context,blurView,splits,needUpdateRadius);
                }else {
                    logInfo("VivoLiveBlurUtils","dealRealTimeBlurring  SP date = null");
                    String defaultFullBlurValues = "0,2,false,3,0.5,15.0,-1644826,0.12,10,-2500135,0.24,0,0,0,0,1,1";
                    String defaultBlurValues = "0,2,false,3,0.5,10.0,-8355712,0.5,11,-5855578,0.26,0,0,0,0,1,3";
                    String customBlurParams = isNight ? defaultBlurValues : defaultFullBlurValues;
                    String[] blurValues = customBlurParams.split(",");
                    applyBlurParams(context,blurView,blurValues,needUpdateRadius);
                }
            }
        }, mainHandler);
    }

    /**
     * Fields are positional: [0] and [1] go to setMaterial, [2] to force-update, [3] to the group
     * id, [4..14] to the customized material and [15] to the blur iteration. A parse or index
     * error here aborts all later steps, including the corner radius. For example, 14 fields take
     * the 10-argument overload with no iteration, 15 take the 13-argument one, and 16 or more also
     * set the iteration.
     */
    public static void applyBlurParams(Context context, View blurView, String[] blurValues,boolean needUpdateRadius) {
        try {
            setMaterial(blurView, Integer.parseInt(blurValues[0]), Integer.parseInt(blurValues[1]));
            setForceUpdateBg(blurView, Boolean.parseBoolean(blurValues[2]));
            setGroupId(blurView, Integer.parseInt(blurValues[3]));
            Method customized2 = getCustomized2Method();
            // When the 13-argument overload is not found, getCustomized2Method returns null and
            // the 10-argument form is used, even if the array is long enough.
            if (customized2 != null && blurValues.length >= 15) {
                logInfo("VivoLiveBlurUtils","setMaterialWithBlur  getMaterialCustomized2()!=null");
                // The last two arguments are fixed at 1f and 0 rather than read from the array.
                customized2Method.invoke(blurView, Float.parseFloat(blurValues[4]), Float.parseFloat(blurValues[5]),
                        Integer.parseInt(blurValues[6]), Float.parseFloat(blurValues[7]), Integer.parseInt(blurValues[8]),
                        Integer.parseInt(blurValues[9]), Float.parseFloat(blurValues[10]), Integer.parseInt(blurValues[11]),
                        Integer.parseInt(blurValues[12]), Float.parseFloat(blurValues[13]), Integer.parseInt(blurValues[14]),
                        1f, 0);
            } else {
                applyCustomizedMaterial(blurView,blurValues);
            }
            logInfo("VivoLiveBlurUtils","setMaterialCustomized success");
            // Always enabled here, after the material is configured.
            setDrawFullContentOnHwUnderlay(blurView, true);
            if (blurValues.length >= 16) {
                setBlurIteration(blurView, Integer.parseInt(blurValues[15]));
            }
            applyCornerRadius(context,blurView,needUpdateRadius);
        } catch (Exception e) {
            logException(e, new StringBuilder("setMaterialWithBlur error = "), "VivoLiveBlurUtils");
        }
    }


    /**
     * The radius is taken first from the secure setting for this view's placement, and from the
     * host Bundle's "radius" only when the setting reads as 0. Returns true only when the
     * reflected call succeeds. A null context throws at getContentResolver, which is caught and
     * returns false with cornerRadius unchanged.
     */
    public static boolean applyCornerRadius(Context context, View blurView, boolean needUpdateRadius) {
        boolean radiusSet = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // When attached to hiboard, the key gets a "hiboard_" prefix; otherwise the plain key
            // is used.
            String radiusSettingKey = radiusSettingKey(isAttachedToHiboard(blurView));
            float settingValue = Settings.Secure.getFloat(resolver, radiusSettingKey, 0f);
            cornerRadius = settingValue;
            // 0 is also getFloat's default, so a missing setting and an explicit 0 both take the
            // Bundle fallback.
            if (settingValue == 0f) {
                logInfo("VivoLiveBlurUtils","setMaterialCornerRadius  getSettings widget.radius error");
                AppWidgetHostView appWidgetHostView = findAppWidgetHost(blurView);
                Bundle bundle = (Bundle) invokeObjectMethod(appWidgetHostView, "getViewAttribute");
                if (bundle != null){
                    // A Bundle without "radius" gives 0, and 0 is then applied as the radius.
                    cornerRadius = bundle.getFloat("radius", 0f);
                }
            }
            logInfo("VivoLiveBlurUtils","setMaterialCornerRadius  radiusFloat = " + cornerRadius);
            if (cornerRadiusMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                cornerRadiusMethod = viewClass.getDeclaredMethod("setMaterialCornerRadius", Float.TYPE);
                cornerRadiusMethod.setAccessible(true);
            }
            cornerRadiusMethod.invoke(blurView, cornerRadius);
            radiusSet = true;
            logInfo("VivoLiveBlurUtils","setMaterialCornerRadius success");
        } catch (Exception e) {
            logConcatException("setMaterialCornerRadius exception, ", e, "VivoLiveBlurUtils");
        }
        return radiusSet;
    }

    /**
     * Returns whether the reflected call completed; false covers both a failed lookup and a failed
     * invoke.
     */
    public static boolean setDrawFullContentOnHwUnderlay(View blurView, boolean value) {
        boolean set = false;
        try {
            if (drawFullContentMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                drawFullContentMethod = viewClass.getDeclaredMethod("setMaterialDrawFullContentOnHwUnderlay", Boolean.TYPE);
                drawFullContentMethod.setAccessible(true);
            }
            drawFullContentMethod.invoke(blurView, value);
            logInfo("VivoLiveBlurUtils","mSetMaterialDrawFullContentOnHwUnderlay success");
            set = true;
        } catch (Exception e) {
            logConcatException("mSetMaterialDrawFullContentOnHwUnderlay exception, ", e, "VivoLiveBlurUtils");
        }
        return set;
    }

    /**
     * Failures are only logged; callers cannot tell whether the flag was set.
     */
    public static void setForceUpdateBg(View blurView, boolean value) {
        try {
            if (forceUpdateBgMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                forceUpdateBgMethod = viewClass.getDeclaredMethod("setMaterialForceUpdateBg", Boolean.TYPE);
                forceUpdateBgMethod.setAccessible(true);
            }
            forceUpdateBgMethod.invoke(blurView, value);
            logInfo("VivoLiveBlurUtils","setMaterialForceUpdateBg success");
        } catch (Exception e) {
            logConcatException("setMaterialForceUpdateBg exception, ", e, "VivoLiveBlurUtils");
        }
    }

    public static void setGroupId(View blurView, int groupId) {
        try {
            if (groupIdMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                groupIdMethod = viewClass.getDeclaredMethod("setMaterialGroupID", Integer.TYPE);
                groupIdMethod.setAccessible(true);
            }
            groupIdMethod.invoke(blurView, groupId);
            logInfo("VivoLiveBlurUtils","mSetMaterialGroupID success");
        } catch (Exception e) {
            logException(e, new StringBuilder("mSetMaterialGroupID exception, "), "VivoLiveBlurUtils");
        }
    }

    /**
     * Reads only indices 4..11, so at least 12 fields are needed. A shorter array throws here and
     * is caught and logged, and applyBlurParams still continues with the later steps. The last two
     * arguments are fixed at 1f and 0.
     */
    public static void applyCustomizedMaterial(View blurView,String[] blurValues) {
        try {
            if (materialCustomizedMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                materialCustomizedMethod = viewClass.getDeclaredMethod("setMaterialCustomized",
                        Float.TYPE, Float.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE,
                        Float.TYPE, Integer.TYPE);
                materialCustomizedMethod.setAccessible(true);
            }
            materialCustomizedMethod.invoke(blurView, Float.parseFloat(blurValues[4]), Float.parseFloat(blurValues[5]),
                    Integer.parseInt(blurValues[6]), Float.parseFloat(blurValues[7]),
                    Integer.parseInt(blurValues[8]), Integer.parseInt(blurValues[9]),
                    Float.parseFloat(blurValues[10]), Integer.parseInt(blurValues[11]),
                    1f, 0);
        } catch (Exception e) {
            logException(e, new StringBuilder("setMaterialCustomized1 error = "), "VivoLiveBlurUtils");
        }
    }

    /**
     * Returns the cached overload, or null when the lookup fails. Since the field stays null after
     * a failure, every call retries the lookup.
     */
    public static Method getCustomized2Method() {
        try {
            if (customized2Method == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                customized2Method = viewClass.getDeclaredMethod("setMaterialCustomized",
                        Float.TYPE, Float.TYPE, Integer.TYPE, Float.TYPE,
                        Integer.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE,
                        Integer.TYPE, Float.TYPE, Integer.TYPE,
                        Float.TYPE, Integer.TYPE);
                customized2Method.setAccessible(true);
            }
            return customized2Method;
        }catch (Exception e){
            logException(e, new StringBuilder("getMaterialCustomized2 exception, "), "VivoLiveBlurUtils");
        }
        return null;
    }

    // 桌面负一屏使用带 hiboard_ 前缀的设置项
    public static String radiusSettingKey(boolean hiboard) {
        // The key is built from CustomWidget's fully qualified class name, so moving or renaming
        // that class changes which setting is read.
        return (hiboard ? "hiboard_" : "") + CustomWidget.class.getName() + ".widget.radius";
    }

    /**
     * Looks the method up on View.class directly, which is the same class the other setters load
     * by name.
     */
    public static void setBlurIteration(View blurView, int iteration) {
        try {
            if (blurIterationMethod == null) {
                blurIterationMethod = View.class.getDeclaredMethod("chooseMaterialBlurIteration", Integer.TYPE);
                blurIterationMethod.setAccessible(true);
            }
            blurIterationMethod.invoke(blurView, iteration);
        } catch (Exception e) {
            logException(e, new StringBuilder("chooseMaterialBlurIteration error =  "), "VivoLiveBlurUtils");
        }
    }

    /**
     * Returns the hidden method's boolean result, or false when the lookup, the invoke or the
     * unboxing cast fails.
     */
    public static boolean setMaterial(View blurView, int shape, int radius) {
        boolean set = false;
        try {
            if (setMaterialMethod == null) {
                Class<?> viewClass = Class.forName("android.view.View");
                setMaterialMethod = viewClass.getDeclaredMethod("setMaterial", Integer.TYPE, Integer.TYPE);
                setMaterialMethod.setAccessible(true);
            }
            set = (boolean) setMaterialMethod.invoke(blurView, shape, radius);
            logInfo("VivoLiveBlurUtils","setMaterial success");
        } catch (Exception e) {
            logConcatException("setMaterial exception, ", e, "VivoLiveBlurUtils");
        }
        return set;
    }
}
