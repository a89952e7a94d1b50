package com.vivo.analytics;

import com.vivo.analytics.config.GlobalConfig;

/**
 * The host app's reporting switch. Off, events are still taken and stored but nothing is sent;
 * on, the stored events go out with the next upload.
 */
@Keep
public final class VivoDataReport {

    private static final class InstanceHolder {
        private static final VivoDataReport INSTANCE = new VivoDataReport();
    }

    private VivoDataReport() {
    }

    public static VivoDataReport getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Merged into the global config, so only the report switch changes. */
    public static void enableUpload(boolean enable) {
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(enable).build());
    }
}
