/*
 * Wraps Logger with a debug switch read once from a system property, plus a one-time dump of
 * component versions. The first call to checkBuildConfigs while debug is on tries a fixed list of
 * BuildConfig classes and logs each class's LOG_TAG value. logInfo and logWithCaller print only in
 * debug mode, while logWarn and logError always print. logWithCaller and logError prefix each
 * message with the calling class and method taken from the stack.
 */
package app.torviria.render;

import app.util.log.Logger;

import java.lang.reflect.Field;

/**
 * 日志工具
 */
public class TorviRiaLog {
    // 日志是否输出，默认不输出
    public static boolean debugEnabled = (1 == SystemPropertyReader.getSystemPropertyInt("com.torviria.debug", 0));
    // 各组件版本信息是否已经输出过
    public static boolean buildConfigChecked = false;

    /**
     * Walks from the named class up through its superclasses looking for a LOG_TAG field. A
     * missing class or field leaves logTag null, so the line reads "aar version: null".
     */
    public static void logBuildInfo(String clsName) {
        try {
            StringBuilder builder = new StringBuilder().append("aar version: ");
            Object logTag = null;
            try {
                Class clazz = Class.forName(clsName);  //obtain clazz
                Field field = null;
                while (clazz != Object.class) {
                    try {
                        field = clazz.getDeclaredField("LOG_TAG");
                    } catch (Exception e) {
                        // 当前类没有该字段时查找父类
                    }
                    if (field != null) {
                        break;
                    }
                    clazz = clazz.getSuperclass();
                }
                field.setAccessible(true);
                // get(null) reads the field as a static value.
                logTag = field.get(null);
            } catch (Exception e) {
                // 找不到类或字段时版本输出为 null
            }
            Logger.info("TorviRiaWidget", builder.append(logTag).toString());
        } catch (Exception e) {
            // The outer catch logs anything the inner block lets through as a warning, so version
            // logging never throws to the caller.
            Logger.warn("TorviRiaWidget", "error = " + e);
        }
    }

    public static void logWithCaller(String info) {
        if (debugEnabled) {
            checkBuildConfigs();
            StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
            // The stack frame at index 3 supplies the caller prefix, giving output like Foo#bar-->
            // message.
            StackTraceElement caller = stackArray[3];
            String caller_func = caller.getClassName() + "#" + caller.getMethodName() + "--> ";
            Logger.info("TorviRia", caller_func + info);
        }
    }

    public static void logInfo(String mod, String info) {
        if (debugEnabled) {
            checkBuildConfigs();
            Logger.info("TorviRia/" + mod, info);
        }
    }

    public static void logWarn(String mod, String info) {
        // Warnings print whether or not debug is on; checkBuildConfigs itself returns early when
        // debug is off.
        checkBuildConfigs();
        Logger.warn("TorviRia/" + mod, info);

    }

    public static void logError(String info) {
        checkBuildConfigs();
        // Errors always print, with the same index-3 caller prefix as logWithCaller.
        StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stackArray[3];
        String caller_func = caller.getClassName() + "#" + caller.getMethodName() + "--> ";
        Logger.error("TorviRia", caller_func + info);
    }

    public static void checkBuildConfigs() {
        // The flag is set before the list runs, so the dump happens at most once per process.
        // Because debugEnabled is public and mutable, turning it on later triggers the dump on the
        // next call.
        if (buildConfigChecked || !debugEnabled) {
            return;
        }
        buildConfigChecked = true;
        // Each entry is handled on its own; a class absent from the app only logs a null version
        // and the rest still run.
        logBuildInfo("com.torviria.core.BuildConfig");
        logBuildInfo("com.torviria.widget.responsive.BuildConfig");
        logBuildInfo("com.torviria.widget.button.BuildConfig");
        logBuildInfo("com.torviria.widget.selection.BuildConfig");
        logBuildInfo("com.torviria.widget.vclickdrawable.BuildConfig");
        logBuildInfo("com.torviria.widget.components.BuildConfig");
        logBuildInfo("com.torviria.widget.edittext.BuildConfig");
        logBuildInfo("com.torviria.widget.edittextlayout.BuildConfig");
        logBuildInfo("com.torviria.widget.drawable.BuildConfig");
        logBuildInfo("com.torviria.widget.navigation.BuildConfig");
        logBuildInfo("com.torviria.widget.sidenavigation.BuildConfig");
        logBuildInfo("com.torviria.widget.vlinearmenu.BuildConfig");
        logBuildInfo("androidx.preference.BuildConfig");
        logBuildInfo("com.torviria.widget.vbadgedrawable.BuildConfig");
        logBuildInfo("com.torviria.widget.components.indexbar.BuildConfig");
        logBuildInfo("com.torviria.widget.listitem.BuildConfig");
        logBuildInfo("com.torviria.widget.pageindicator.BuildConfig");
        logBuildInfo("com.torviria.widget.recyclerview.BuildConfig");
        logBuildInfo("com.torviria.widget.scrollbar.BuildConfig");
        logBuildInfo("com.torviria.widget.vgearseekbar.BuildConfig");
        logBuildInfo("com.torviria.widget.recommend.BuildConfig");
        logBuildInfo("com.torviria.widget.sideslip.BuildConfig");
        logBuildInfo("com.torviria.widget.timepicker.BuildConfig");
        logBuildInfo("com.torviria.widget.tipscard.BuildConfig");
        logBuildInfo("com.torviria.widget.launchersplash.BuildConfig");
        logBuildInfo("com.torviria.widget.about.BuildConfig");
        logBuildInfo("com.torviria.widget.blank.BuildConfig");
        logBuildInfo("com.vivo.privacycompliance.BuildConfig");
        logBuildInfo("com.torviria.widget.address.BuildConfig");
        logBuildInfo("com.torviria.widget.dialog.BuildConfig");
        logBuildInfo("com.torviria.widget.popup.BuildConfig");
        logBuildInfo("com.torviria.widget.sheet.BuildConfig");
        logBuildInfo("com.torviria.widget.snackbar.BuildConfig");
        logBuildInfo("com.torviria.widget.spinner.BuildConfig");
        logBuildInfo("com.torviria.widget.tipspopupwindow.BuildConfig");
        logBuildInfo("com.vivo.widget.hover.BuildConfig");
        logBuildInfo("com.torviria.widget.guide.BuildConfig");
        logBuildInfo("com.torviria.widget.vcoordinatorlayout.BuildConfig");
        logBuildInfo("com.torviria.widget.vholdinglayout.BuildConfig");
        logBuildInfo("com.torviria.widget.search.BuildConfig");
        logBuildInfo("com.torviria.widget.tabs.BuildConfig");
        logBuildInfo("com.torviria.widget.toolbar.BuildConfig");
    }
}
