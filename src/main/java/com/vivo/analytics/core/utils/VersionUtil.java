/*
 * Reads the host app's package data through PackageManager and caches meta-data, version code and
 * version name in static fields filled on first use. Lookup failures are logged and turned into
 * null, "-1" or NONE_VERSION_NAME instead of thrown. Once a cache is set it is returned for later
 * calls, whatever context is passed.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

public class VersionUtil {
    public static final String TAG = "VersionUtil";
    public static final String NONE_VERSION_NAME = "none_version_name";

    /**
     * context must be non-null because getPackageName runs outside the try; GET_META_DATA is what
     * fills metaData for getMetaData.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.e(TAG, "getApplicationInfo exception:", t);
            } else {
                StringUtils.logThrowable(t, StringUtils.newBuilder("getApplicationInfo exception: "), TAG);
            }
        }

        return null;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo info = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    info = pm.getPackageInfo(packageName, 0);
                }
            } catch (Throwable t) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "getPackageInfo exception:", t);
                } else {
                    StringUtils.logThrowable(t, StringUtils.newBuilder("getPackageInfo exception: "), TAG);
                }
            }
        }

        return info;
    }

    public static Bundle appMetaData;

    public static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        } else {
            if (appMetaData == null) {
                ApplicationInfo appInfo = getApplicationInfo(context);
                // A missing ApplicationInfo leaves the cache null, so the next call tries again.
                appMetaData = appInfo != null ? appInfo.metaData : null;
            }

            return appMetaData;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            // Any lookup failure, including a package that is not found, reads as not installed.
            return getPackageInfo(context, packageName) != null;
        } else {
            if (Logger.DEBUG) {
                Logger.w(TAG, "context is null or packageName is empty:" + packageName);
            }

            return false;
        }
    }

    public static PackageInfo getCurrentPackageInfo(Context context) {
        return context == null ? null : getPackageInfo(context, context.getPackageName());
    }

    public static String versionCode;

    /**
     * A null context gives "-1" without caching; a missing package caches "-1" for good, and a
     * found one caches getLongVersionCode as text.
     */
    public static String getVersionCode(Context context) {
        if (context == null) {
            return "-1";
        } else {
            if (versionCode == null) {
                PackageInfo pinfo = getCurrentPackageInfo(context);
                versionCode = String.valueOf(pinfo == null ? -1L : pinfo.getLongVersionCode());
            }

            return versionCode;
        }
    }

    public static String versionName;

    public static String getVersionName(Context context) {
        if (context == null) {
            return NONE_VERSION_NAME;
        } else {
            if (versionName == null) {
                PackageInfo pinfo = getCurrentPackageInfo(context);
                if (pinfo != null && !TextUtils.isEmpty(pinfo.versionName)) {
                    versionName = pinfo.versionName;
                    return versionName;
                }

                // Missing or empty names are cached as NONE_VERSION_NAME, so the lookup is not
                // retried.
                versionName = NONE_VERSION_NAME;
            }

            return versionName;
        }
    }

    /**
     * Goes through getApplicationInfo, so a null context throws; true only when FLAG_DEBUGGABLE is
     * set.
     */
    public static boolean isDebuggable(Context context) {
        ApplicationInfo appInfo = getApplicationInfo(context);
        return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
