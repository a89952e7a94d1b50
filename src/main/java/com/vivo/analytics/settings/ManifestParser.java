/*
 * Reads the app's manifest meta-data into a process-wide singleton: the app id, four upload URLs
 * built into a Config, and the system and persistent flags from ApplicationInfo. getInstance
 * creates the one instance under a class lock. Its constructor starts the parse at once through
 * initIfNeeded and the inherited run(), and execute does the reading. Once mReady is set, later
 * execute calls do nothing, even if the read found no app info or meta-data. Callers then read the
 * results through the getters, and setAppId can replace the id.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.task.BaseTask;

public class ManifestParser extends BaseTask {
    public static final String TAG = "ManiFestParser";
    public static final String DEFAULT_APP_ID = "0";
    public static final String PREFIX = "com.vivo.analytics.";

    public static final String APP_ID_KEY = "com.vivo.analytics.AppId";
    public static final String DELAY_URL_KEY = "com.vivo.analytics.delayUrl";
    public static final String IMMEDIATE_URL_KEY = "com.vivo.analytics.imediateUrl";
    public static final String TRACE_URL_KEY = "com.vivo.analytics.traceUrl";
    public static final String IMMEDIATE_TRACE_URL_KEY = "com.vivo.analytics.imediatetraceUrl";
    public static final String DATA_EXPIRATION_KEY = "com.vivo.analytics.DataExpiration";
    public static final int SYSTEM_UPGRADE_FLAG = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance; the context
     * from the first call is the one kept, and later contexts are ignored.
     */
    public static volatile ManifestParser sInstance;

    /**
     * Stays "0" when no app info or meta-data is found.
     */
    public String mAppId = DEFAULT_APP_ID;
    public final Context mAppContext;
    /**
     * Null until execute finds meta-data; getManifestConfig returns it as is, so callers can
     * receive null.
     */
    public Config mConfig;
    public boolean mIsPersistentSystem = false;
    public volatile boolean mReady = false;
    public String mAppIdSuffix = "";
    public boolean mIsSystemUpgrade = false;

    public static ManifestParser getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ManifestParser.class) {
                if (sInstance == null) {
                    sInstance = new ManifestParser(context);
                }
            }
        }
        return sInstance;
    }

    public ManifestParser(Context context) {
        super("v-manifest");
        // Keeps the application context rather than the passed one, so the singleton holds no
        // reference to the calling component.
        mAppContext = context.getApplicationContext();
        initIfNeeded();
    }

    /**
     * Returns true when it triggered a parse and false when the instance was already ready; the
     * constructor ignores the result.
     */
    private boolean initIfNeeded() {
        if (!mReady) {
            run();
            return true;
        }
        return false;
    }

    @Override
    public void execute() {
        if (!mReady) {
            ApplicationInfo app = VersionUtil.getApplicationInfo(mAppContext);
            if (app != null) {
                // Persistent only when both the persistent and the system bits are set.
                mIsPersistentSystem = (((app.flags & ApplicationInfo.FLAG_PERSISTENT) != 0)
                        && ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // The updated-system-app bit is tested only for system apps; for any other
                    // app the flag stays false.
                    mIsSystemUpgrade = (app.flags & SYSTEM_UPGRADE_FLAG) != 0;
                }
                Bundle metaData = app.metaData;
                if (metaData != null) {
                    boolean isInt = false;
                    // getString falls back to "0" when the entry is missing or not a string, and
                    // the id is then reread as an int. For example, an integer entry 12345 becomes
                    // "12345", and a missing entry stays "0" through getInt's default of 0.
                    mAppId = metaData.getString(APP_ID_KEY, DEFAULT_APP_ID);

                    if (DEFAULT_APP_ID.equals(mAppId)) {
                        mAppId = String.valueOf(metaData.getInt(APP_ID_KEY, 0));
                        isInt = true;
                    }

                    if (Logger.isDebug) {
                        Logger.debug(TAG, "read appId from manifest value: "
                                + mAppId + ", isInt: " + isInt);
                    }

                    // Missing URL entries become empty strings and are handed to the builder
                    // unchanged.
                    String imdUrl = metaData.getString(IMMEDIATE_URL_KEY, "");
                    String delayUrl = metaData.getString(DELAY_URL_KEY, "");
                    String traceImmUrl = metaData.getString(IMMEDIATE_TRACE_URL_KEY, "");
                    String traceUrl = metaData.getString(TRACE_URL_KEY, "");

                    mConfig = new AppIdConfig.Builder()
                            .setSingleDelayUrl(delayUrl)
                            .setSingleImdUrl(imdUrl)
                            .setTraceDelayUrl(traceUrl)
                            .setTraceImdUrl(traceImmUrl)
                            .build();
                } else {
                    if (Logger.isDebug) {
                        Logger.debug(TAG, "manifest.xml don't has <meta-data />");
                    }
                }
            }
            // Set even when app info or meta-data is missing, so a failed read is not retried and
            // the defaults stand.
            mReady = true;
        }
    }

    /**
     * A null or empty id is ignored, keeping the manifest or default value.
     */
    public void setAppId(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            mAppId = appId;
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public Config getManifestConfig() {
        return mConfig;
    }

    public boolean isSystemUpgrade() {
        return mIsSystemUpgrade;
    }

    public boolean isPersistentSystem() {
        return mIsPersistentSystem;
    }

    /**
     * Whether this process is the app's main process (its name is the package name).
     */
    public boolean isMainProcess() {
        // Builds a new ProcessNameUtils on each call; the answer is not cached.
        return new ProcessNameUtils(mAppContext).isMainProcess();
    }
}
