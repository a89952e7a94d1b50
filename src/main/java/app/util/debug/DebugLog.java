/*
 * Gates all logging behind one flag and forwards each message to Logger with tagPrefix put in
 * front of it. The flag is worked out once, when the class loads. It is true when a log-control
 * system property equals yes, or when the Launcher tag is loggable at debug level.
 */
package app.util.debug;

import app.util.log.Logger;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import android.util.Log;

public final class DebugLog {
    public static final boolean debugEnabled = CompatUtils.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");
    public static String tagPrefix;
    /**
     * loggable is a plain static field, so a later change to the property is not seen unless some
     * code assigns the field again.
     */
    public static boolean loggable = debugEnabled || Log.isLoggable("Launcher", 3);
    public static boolean verboseEnabled = false;

    static {
        boolean isLimited = CompatUtils.getSystemProperty("persist.log.ratelimit", "").equals("0");
    }

    public static void debug(String tag, String msg) {
        if (loggable) {
            Logger.debug(tag, tagPrefix + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (loggable) {
            Logger.info(tag, tagPrefix + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (loggable) {
            Logger.error(tag, tagPrefix + msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        if (loggable) {
            Logger.error(tag, tagPrefix + msg, t);
        }
    }

    public static void warn(String tag, String msg) {
        if (loggable) {
            Logger.warn(tag, tagPrefix + msg);
        }
    }

    public static void trace(String tag, String msg) {
        if (loggable) {
            Logger.trace(tag, tagPrefix + msg);
        }
    }
}
