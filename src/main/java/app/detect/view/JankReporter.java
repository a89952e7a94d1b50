/*
 * Sends one jank event, built from the values given to the constructor, to the
 * ExceptionPolicyManager class reached by reflection. run packs the jank type, the calling uid,
 * the drop time, the vsync time and the package name into ContentValues. It then finds the class,
 * its getInstance and reportEvent methods and the instance, caching each in static fields of
 * CompatUtils so later reports skip the lookups. Being a Runnable, it can be posted to a thread or
 * handler.
 */
package app.detect.view;

import android.content.ContentValues;
import android.os.SystemClock;

import app.util.debug.DebugLog;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Jank (frame drop) reporter.
 */
public class JankReporter implements Runnable {
    public final int jankType;
    public final String packageName;
    public final int dropTime;
    public final float vsyncTime;

    @Override
    public void run() {
        // The timestamp is taken when run executes, not when the reporter is created, and it comes
        // from elapsedRealtime, so it counts from boot.
        long timestamp = SystemClock.elapsedRealtime();
        ContentValues values = new ContentValues();
        values.put("jank_type", Integer.valueOf(jankType));
        values.put("uid", Integer.valueOf(android.os.Process.myUid()));
        values.put("drop_time", Integer.valueOf(dropTime));
        values.put("vsync_time", Float.valueOf(vsyncTime));
        values.put("pkgname", packageName);

        try {
            // The caches are filled one after another; if a step throws, the caches before it stay
            // set and the next run resumes from the failed step.
            if (CompatUtils.cachedEpmClass == null) {
                CompatUtils.cachedEpmClass = Class.forName("vivo.app.epm.ExceptionPolicyManager");
            }

            if (CompatUtils.cachedEpmGetInstanceMethod == null) {
                CompatUtils.cachedEpmGetInstanceMethod = CompatUtils.cachedEpmClass.getMethod("getInstance", (Class[]) null);
                CompatUtils.cachedEpmGetInstanceMethod.setAccessible(true);
            }

            if (CompatUtils.cachedEpmInstance == null) {
                CompatUtils.cachedEpmInstance = CompatUtils.cachedEpmGetInstanceMethod.invoke(null, (Object[]) null);
            }

            if (CompatUtils.cachedEpmReportEventMethod == null) {
                CompatUtils.cachedEpmReportEventMethod = CompatUtils.cachedEpmClass.getMethod("reportEvent", int.class, long.class, ContentValues.class);
                CompatUtils.cachedEpmReportEventMethod.setAccessible(true);
            }

            // The arguments are the fixed int 2001, the timestamp and the values, matching the
            // reportEvent(int, long, ContentValues) signature looked up above.
            CompatUtils.cachedEpmReportEventMethod.invoke(CompatUtils.cachedEpmInstance, 2001, timestamp, values);
            DebugLog.warn("DetectReporter", "reportEventToEpmByReflection--->success");
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("reportEventToEpmByReflection--->exception:");
            DebugLog.error("DetectReporter", sb.toString(), e);
        }
    }

    public JankReporter(int jankType, int dropTime, float vsyncTime, String packageName) {
        this.jankType = jankType;
        this.dropTime = dropTime;
        this.vsyncTime = vsyncTime;
        this.packageName = packageName;
    }
}
