package com.vivo.analytics.internal.log;

import android.content.Context;
import android.util.Log;

/**
 * The analytics SDK's log sink over android.util.Log. Every message goes out under the tag
 * "VivoData." plus the caller's tag. The flags are read from the log level of the "VivoData" tag
 * (adb shell setprop log.tag.VivoData DEBUG, or VERBOSE) when the class loads and again in init.
 * DEBUG, debugEnabled, isDebug and enabled are one flag under the names the callers use; VERBOSE,
 * verboseEnabled and isVerbose likewise.
 */
public final class Logger {
    public static final String TAG_PREFIX = "VivoData";

    public static boolean DEBUG;
    public static boolean debugEnabled;
    public static boolean isDebug;
    public static boolean enabled;
    public static boolean VERBOSE;
    public static boolean verboseEnabled;
    public static boolean isVerbose;
    /** Stack traces of caught exceptions are logged (with debug). */
    public static boolean STACK_TRACE;
    /** Strict mode: debug builds fail fast on a wrong setup instead of logging it. */
    public static boolean isStrict;
    /** The platform's visual data transmission may be logged and used (with debug). */
    public static boolean platformEnabled;

    static {
        setLevels(isLoggable(Log.DEBUG), isLoggable(Log.VERBOSE));
    }

    private Logger() {
    }

    private static boolean isLoggable(int level) {
        try {
            return Log.isLoggable(TAG_PREFIX, level);
        } catch (Throwable t) {
            return false;
        }
    }

    private static void setLevels(boolean debug, boolean verbose) {
        boolean d = debug || verbose;
        DEBUG = d;
        debugEnabled = d;
        isDebug = d;
        enabled = d;
        VERBOSE = verbose;
        verboseEnabled = verbose;
        isVerbose = verbose;
        STACK_TRACE = d;
        isStrict = verbose;
        platformEnabled = d;
    }

    /**
     * Re-reads the levels; force turns debug logging on whatever the level says.
     */
    public static void init(Context context, boolean force) {
        setLevels(force || isLoggable(Log.DEBUG), isLoggable(Log.VERBOSE));
    }

    public static boolean isEnabled() {
        return DEBUG;
    }

    /**
     * Log writes reach the platform log at once; nothing is held back.
     */
    public static void flush() {
    }

    private static String tag(String tag) {
        return TAG_PREFIX + "." + tag;
    }

    public static void verbose(String tag, String msg) {
        if (VERBOSE) Log.v(tag(tag), msg);
    }

    public static void verbose(String tag, String msg, Throwable t) {
        if (VERBOSE) Log.v(tag(tag), msg, t);
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) Log.d(tag(tag), msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (DEBUG) Log.d(tag(tag), msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag(tag), msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag(tag), msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag(tag), msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag(tag), msg, t);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        debug(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        info(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        warn(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        debug(tag, msg, t);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
