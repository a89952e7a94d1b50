package app.detect.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;

import app.util.debug.DebugLog;

import app.util.log.Logger;

import java.util.HashSet;
import java.util.Set;

import vivo.app.ffpm.FFPMBuilder;

/**
 * Detection manager singleton; also reports widget process memory received by broadcast.
 */
public class DetectManager {
    public static boolean sHasInitThreadPool;
    public DetectParam detectParam;
    public volatile boolean detecting;
    public volatile boolean viewSizeChanged;
    public volatile boolean hasInitHeavy;
    public boolean hostDetectSupport = false;
    public String packageName;
    public ViewDrawDetector viewDrawListener;
    public volatile boolean debugDetect;
    public volatile boolean drawDetecting;
    public volatile boolean hasInitLight;
    public int appId = -1;
    public volatile boolean widgetDetecting;
    public FFPMCollector ffpmCollector;
    public int fallbackAppId = -1;
    public final Set<String> reportedTags = new HashSet<>();
    public RunTimeDetector runTimeDetector;
    public boolean forceEnable = false;
    /**
     * Set once the first widget view has set up the shared detector; cleared when the last one
     * goes.
     */
    public boolean hasInitDetector;
    /**
     * Whether a view-draw or a frame detection may start at all. Both start out false and nothing
     * in the widget turns them on, so those detections only log that they are illegal.
     */
    public boolean allowViewDraw;
    public boolean legalFrameDetect;
    /**
     * While the page is loading, or marked to skip, no view-draw or frame detection starts.
     */
    public boolean isLoading;
    public boolean isSkip;
    /**
     * Index of the page the detections belong to; it goes into each event tag.
     */
    public int pageTag;
    /**
     * onReceive runs on the handler given at registration. A null intent, a missing memory extra
     * or a null collector ends the call without a report.
     */
    public final BroadcastReceiver memoryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug("DetectManager", "onReceive<--->memoryInfo");
            DetectManager manager = DetectManager.this;
            if (intent != null) {
                Debug.MemoryInfo memoryInfo = (Debug.MemoryInfo) intent.getParcelableExtra("key_memory_info");
                if (memoryInfo != null) {
                    DebugLog.debug("DetectManager",
                            "reportWidgetProcessMemoryInfo totalPss:" + memoryInfo.getTotalPss() + ",nativePss:"
                            + memoryInfo.nativePss + ",dalvikPss:" + memoryInfo.dalvikPss + ",otherPss:"
                            + memoryInfo.otherPss);
                    intent.getBundleExtra("key_memory_bundle");
                    FFPMCollector collector = manager.ffpmCollector;
                    if (collector != null) {
                        // getTotalPss is in kilobytes, so 102400 KB is 100 MB. Example: 40000 KB
                        // is over the limit for an unlisted package but not for a listed one.
                        DetectParam param = manager.detectParam;
                        // Listed packages may use up to 100 MB of PSS, all others 35 MB
                        boolean overLimit = DetectConstants.ProcessWhitelist.packages.contains(param.packageName)
                                ? memoryInfo.getTotalPss() > 102400L
                                : memoryInfo.getTotalPss() > 35840L;
                        if (overLimit) {
                            // lastReportTime starts at 0, so the first report also needs more than
                            // 24 hours of elapsedRealtime since boot.
                            long now = SystemClock.elapsedRealtime();
                            // Report at most once every 24 hours
                            if (now - collector.lastReportTime > 86400000L) {
                                String totalPss = Logger.newBuilder("totalPss:").append(memoryInfo.getTotalPss()).toString();
                                String nativePss = Logger.newBuilder("nativePss:").append(memoryInfo.nativePss).toString();
                                String dalvikPss = Logger.newBuilder("dalvikPss:").append(memoryInfo.dalvikPss).toString();
                                String otherPss = Logger.newBuilder("otherPss:").append(memoryInfo.otherPss).toString();
                                // Recording needs both the FFPM class and a non-empty reason. The
                                // recorded reason gets a _1 suffix, and the four PSS strings fill
                                // extra slots 1 to 4.
                                if (collector.enabled && collector.memoryDetectEnabled) {
                                    FFPMBuilder builder = collector.buildEvent(param, param.reason);
                                    builder.setReason(param.reason + "_1");
                                    builder.setExData(1, totalPss);
                                    builder.setExData(2, nativePss);
                                    builder.setExData(3, dalvikPss);
                                    builder.setExData(4, otherPss);
                                    builder.buildAndRecord();
                                } else {
                                    DebugLog.info("FFPMCollectManager",
                                            Logger.newBuilder("reportWidgetProcessMemory error dtParam:").append(param.moduleId)
                                            .append(",").append(param.reason).append(",mFFPMClazz:")
                                            .append(collector.mFFPMClazz).toString());
                                }
                                // The time is stamped even when nothing was recorded, so a failed
                                // attempt also waits 24 hours.
                                collector.lastReportTime = SystemClock.elapsedRealtime();
                            } else {
                                DebugLog.trace("FFPMCollectManager",
                                        "collectWidgetProcessMemory must exceed 24h nowTime:" + now
                                        + ",mLastMemoryReportTime:" + collector.lastReportTime);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Supported only when hostDetectSupport is set and either the forceEnable field is set or the
     * ROM version is at least 14.1. The parameter only decides whether a false result is traced.
     */
    public final boolean supportsDetector(boolean traceUnsupported) {
        boolean supported = false;
        boolean unsupported = false;
        if (!(hostDetectSupport && (this.forceEnable || SystemUtils.getRomVersion() >= DetectConstants.romVersionThreshold.floatValue()))) {
            unsupported = true;
        }
        if (!unsupported) {
            supported = true;
        } else if (traceUnsupported) {
            DebugLog.trace("DetectManager", "supportDetector hostDetectSupport:" + hostDetectSupport + ",forceEnable:" + this.forceEnable + ",romVersion:" + SystemUtils.getRomVersion());
        }
        return supported;
    }

    /**
     * Detector bookkeeping (set-up, tags, tear-down) runs only on the UI thread; a call from any
     * other thread is logged and skipped.
     */
    public final boolean isDetectEnabled() {
        return checkMainThread();
    }

    public final boolean checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            DebugLog.info("DetectManager", "detect must run on UIThread");
            return false;
        }
        return true;
    }

    /**
     * Holder idiom: the instance is created on first access, and class initialization makes that
     * thread-safe.
     */
    public static final class InstanceHolder {
        public static final DetectManager instance = new DetectManager();
    }
}
