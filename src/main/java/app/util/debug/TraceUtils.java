/*
 * Opens android.os.Trace sections through reflection. The static block looks up traceBegin and
 * traceEnd once and caches them. If that lookup fails, the error is logged, and traceBegin later
 * fails inside its own try block, so it only logs.
 */
package app.util.debug;

import java.lang.reflect.Method;

/**
 * Reflective access to android.os.Trace.
 */
public class TraceUtils {

    public static Class traceClass;
    public static Method traceBeginMethod;
    public static Method traceEndMethod;

    static {
        try {
            traceClass = Class.forName("android.os.Trace");
            traceBeginMethod = traceClass.getDeclaredMethod("traceBegin", new Class[]{Long.TYPE, String.class});
            traceBeginMethod.setAccessible(true);
            traceEndMethod = traceClass.getDeclaredMethod("traceEnd", new Class[]{Long.TYPE});
            traceEndMethod.setAccessible(true);
        } catch (Exception e) {
            DebugLog.info("TraceUtils", "reflect init error:" + e);
        }
    }

    public static void traceBegin(String name) {
        try {
            // The trace methods are static, so the receiver argument is ignored; 8 is passed as
            // the trace tag.
            traceBeginMethod.invoke(traceClass, new Object[]{8L, name});
        } catch (Exception e) {
            DebugLog.info("TraceUtils", "reflect traceBegin error:" + e);
        }
    }
}
