/*
 * Resolves the current process's name, its package name and its pid for one Context, caching each
 * in an instance field once a usable value is found. getProcessName tries three sources in turn
 * and each catches its own errors and returns "" on failure. The sources are
 * Application.getProcessName, the hidden ActivityThread.currentProcessName through reflection, and
 * the ActivityManager list of running processes. The part of a secondary process name after the
 * colon becomes a suffix that gives each process its own database file, and isMainProcess compares
 * the process name with the package name.
 */
package com.vivo.analytics.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

public final class ProcessNameUtils {
    public static final String TAG = "ProcessInfo";

    public final Context context;
    /**
     * Empty means not yet resolved; an empty lookup result is not cached, so it is retried on the
     * next call.
     */
    public String cachedPackageName = "";
    public String cachedProcessName = "";
    public int cachedPid = 0;
    /**
     * Serializes the three-step process-name lookup; the cache itself is checked before taking the
     * lock.
     */
    public final Object lock = new Object();

    public ProcessNameUtils(Context context) {
        this.context = context;
    }

    /**
     * Matches the running-process entry whose pid equals this process's pid. Returns "" for a null
     * context, a null service or list, no match, or any throwable.
     */
    public static String getProcessNameByActivityManager(Context context) {
        if (context == null) {
            return "";
        }

        String processName = "";

        try {
            int pid = Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
                if (processInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(processName)) {
                        return processName;
                    }
                }
            }
        } catch (Throwable t) {
            // Logs a full stack trace through Logger in debug mode and a compact log line
            // otherwise; the other lookups log the same way.
            if (Logger.isDebug) {
                Logger.error(TAG, "getProcessNameByActivityManager exception:", t);
            } else {
                StringUtils.logThrowable(t, StringUtils.newBuilder("getProcessNameByActivityManager exception:"), TAG);
            }
        }

        return "";
    }

    public static String getProcessNameByActivityThread() {
        String processName = "";

        try {
            // Loads the class without running its static initializer, using the loader of the
            // framework's Application class.
            Class cls = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method declaredMethod = cls.getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            Object processNameInvoke = declaredMethod.invoke(null);
            if (processNameInvoke instanceof String) {
                processName = (String) processNameInvoke;
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
        } catch (Throwable t) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getProcessNameByActivityThread exception:", t);
            } else {
                StringUtils.logThrowable(t, StringUtils.newBuilder("getProcessNameByActivityThread exception:"), TAG);
            }
        }

        return "";
    }

    public static String getProcessNameByApplication() {
        String processName = "";

        try {
            // This method exists only from API level 28; on older platforms the call throws, and
            // the catch turns that into "".
            processName = Application.getProcessName();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
        } catch (Throwable t) {
            if (Logger.isDebug) {
                Logger.error(TAG, "getProcessNameByApplication exception:", t);
            } else {
                StringUtils.logThrowable(t, StringUtils.newBuilder("getProcessNameByApplication exception: "), TAG);
            }
        }
        return "";
    }

    /**
     * Example: package "com.example.app" with process "com.example.app:push" gives "push", and the
     * main process gives "". A name with no colon, or with one at index 0, is returned whole.
     */
    public String getProcessSuffix() {
        String packageName = getPackageName();
        String processName = getProcessName();
        if (packageName.equals(processName)) {
            return "";
        }

        int colonIndex = processName.indexOf(":");
        if (colonIndex > 0) {
            processName = processName.substring(colonIndex + 1);
        }
        return processName;
    }

    /**
     * Example: "events" becomes "events.db" in the main process and "events-push.db" in the
     * ":push" process, so the processes do not share one file.
     */
    public String getDatabaseFileName(String dbname) {
        String processSuffix = getProcessSuffix();
        if (TextUtils.isEmpty(processSuffix)) {
            return StringUtils.concat(dbname, ".db");
        }
        return dbname + "-" + processSuffix + ".db";
    }

    public String getPackageName() {
        if (TextUtils.isEmpty(this.cachedPackageName)) {
            String pkgName = context.getPackageName();
            if (!TextUtils.isEmpty(pkgName)) {
                cachedPackageName = pkgName;
            }
        }
        return cachedPackageName;
    }

    public int getPid() {
        if (cachedPid <= 0) {
            cachedPid = Process.myPid();
        }
        return cachedPid;
    }

    /**
     * The order runs from the plain public call, to reflection, to the process-list query; the
     * first non-empty name wins.
     */
    public String getProcessName() {
        if (TextUtils.isEmpty(this.cachedProcessName)) {
            synchronized (lock) {
                String processName = getProcessNameByApplication();
                if (TextUtils.isEmpty(processName)) {
                    processName = getProcessNameByActivityThread();
                }

                if(TextUtils.isEmpty(processName)) {
                    processName = getProcessNameByActivityManager(context);
                }

                if (!TextUtils.isEmpty(processName)) {
                    cachedProcessName = processName;
                }
            }
        }

        return cachedProcessName;
    }

    /**
     * False whenever the process name cannot be resolved, since "" never equals a non-empty
     * package name.
     */
    public boolean isMainProcess() {
        return this.getPackageName().equals(this.getProcessName());
    }

}
