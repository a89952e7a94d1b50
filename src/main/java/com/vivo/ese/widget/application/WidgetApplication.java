/*
 * Sets up the application process: it keeps a static reference to itself and reads a global
 * security setting. It then starts the analytics tracker, applies an identifier config only when
 * that setting equals 1, and turns reporting off through the global config. Failures in reading
 * the setting or in tracker setup are logged and never stop startup. The memory and terminate
 * callbacks only delegate to the framework.
 */
package com.vivo.ese.widget.application;

import app.widget.compat.PopupWidgetCompat;

import android.app.Application;
import android.provider.Settings;

import app.util.text.StringUtils;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.GlobalConfig;

public class WidgetApplication extends Application {
    /**
     * Assigned in onCreate, so it is null until the framework creates the application.
     */
    public static WidgetApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        PopupWidgetCompat.CompatUtils.logWarn("WidgetApplication", "onCreate--->");
        instance = this;
        int secureType;
        try {
            // A missing setting reads as 0, and any exception also falls back to 0, which leaves
            // the identifier config unapplied.
            secureType = Settings.Global.getInt(getContentResolver(), "vivo_wallet_start_security", 0);
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("Exception: "), "WidgetApplication");
            secureType = 0;
        }
        PopupWidgetCompat.CompatUtils.logInfo("WidgetApplication", "vivo_wallet_start_security: " + secureType);
        try {
            VivoTracker.init(instance);
            AppIdConfig appIdConfig = new AppIdConfig.Builder().setIdentifiers(32).build();
            // The config is built in every case but handed to the tracker only when the setting is
            // exactly 1.
            if (secureType == 1) {
                VivoTracker.setAppIdConfig(appIdConfig);
            }
            PopupWidgetCompat.CompatUtils.logWarn("WidgetApplication", "SecurityInit.initialize success");
            VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(false).build());
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("SecurityInit.initialize failure errorCode ="),
                    "WidgetApplication");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
