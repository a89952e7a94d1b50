/*
 * Decides once, at construction, whether FFPM events can be reported for a DetectParam, and builds
 * those events. The constructor tries to load the FFPMBuilder class by name. Reporting is enabled
 * only when that load succeeds and moduleId is positive, and the other flags record which optional
 * text fields are non-empty. DetectManager's memory receiver checks enabled and
 * memoryDetectEnabled before it calls buildEvent, and it writes lastReportTime after each attempt.
 */
package app.detect.view;

import android.text.TextUtils;

import app.util.debug.DebugLog;

import vivo.app.ffpm.FFPMBuilder;

/**
 * FFPM event collector.
 */
public final class FFPMCollector {
    public Class<?> mFFPMClazz;
    public final boolean enabled;
    public final boolean hasSubType;
    public long lastReportTime;
    public final boolean memoryDetectEnabled;
    public final boolean hasMapKey;

    public FFPMCollector(DetectParam param) {
        boolean ffpmImported;
        try {
            mFFPMClazz = Class.forName("vivo.app.ffpm.FFPMBuilder");
            DebugLog.warn("FFPMCollectManager", "isFFPMPackageImported--->mFFPMClazz:" + mFFPMClazz);
            ffpmImported = true;
        } catch (Exception e) {
            ffpmImported = false;
            DebugLog.error("FFPMCollectManager", "isFFPMPackageImported--->exception:", e);
        }

        boolean available = false;
        // For example, a moduleId of 0 leaves reporting off even when the class loads.
        if (ffpmImported && param.moduleId > 0) {
            available = true;
        }

        enabled = available;
        hasSubType = !TextUtils.isEmpty(param.subType);
        hasMapKey = !TextUtils.isEmpty(param.mapKey);
        memoryDetectEnabled = !TextUtils.isEmpty(param.reason);
    }

    public final FFPMBuilder buildEvent(DetectParam param, String reason) {
        FFPMBuilder builder = new FFPMBuilder(param.moduleId, param.infoKey, 3, 1);
        builder.setSubType(reason);
        builder.setInfoKey(param.infoKey);
        builder.setInfoValue(param.infoValue);
        return builder;
    }
}
