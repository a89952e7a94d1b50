package app.util.log;

import android.util.Log;

import app.util.text.StringUtils;

/**
 * Raw log sink over android.util.Log. Callers decide whether to log; every call here writes.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Trace is the most verbose level.
     */
    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * A caught exception the caller recovers from: logged as a warning with its stack trace.
     */
    public static void exception(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static StringBuilder newBuilder(String value) {
        return StringUtils.newBuilder(value);
    }
}
