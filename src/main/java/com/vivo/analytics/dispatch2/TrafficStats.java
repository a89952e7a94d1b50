/*
 * Keeps per-process tallies of event counts and bytes for immediate (evtType 1) and delayed
 * (evtType 0) uploads. Each annotated field is stored under its config key through the
 * PreferenceCache base, and the constructor loads the stored values. addTraffic adds to the
 * tallies and commits them, but only when ReportConfig has a limit set for that type. isOverLimit
 * compares the tallies with those limits, and resetIfExpired zeroes them once the 24-hour window
 * since resetTime has passed. countLock serialises every read-modify-write of the four counters.
 */
package com.vivo.analytics.dispatch2;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.settings.ReportConfig;

import java.util.concurrent.TimeUnit;

@DbTable("traffic-stats")
public class TrafficStats extends PreferenceCache {
    /**
     * 24 hours is 86,400,000 ms, compared against the gap between now and resetTime.
     */
    public static final long RESET_INTERVAL_MS = TimeUnit.HOURS.toMillis(24l); // 每24小时重置一次
    public static final String TAG = "DataTrafficStats";

    @ConfigKey("immediate-count")
    public volatile int immediateCount = 0;

    @ConfigKey("immediate-flow")
    public volatile long immediateFlow = 0;

    @ConfigKey("delay-count")
    public volatile int delayCount = 0;

    @ConfigKey("delay-flow")
    public volatile long delayFlow = 0;

    @ConfigKey("reset-time")
    public volatile long resetTime = 0;

    /**
     * Not a config key, so it is not stored; it is set whenever resetIfExpired stamps a new
     * resetTime.
     */
    public boolean reset = false;

    /**
     * volatile does not make += atomic, so addCount, addFlow and the reset in resetIfExpired all
     * update the counters under this lock.
     */
    public Object countLock = new Object();

    public TrafficStats(Context context, ProcessNameUtils processNameUtils, String appId) {
        // The process suffix is passed to the base cache, so each process reads and writes its own
        // stats.
        super(context, processNameUtils.getProcessSuffix(), appId);
        // 加载所有的配置
        loadAll(true);
    }

    // evtType：1 为立即上传，0 为延迟上传
    private boolean isEnabled(int evtType, ReportConfig settings) {
        // Any evtType other than 1 or 0 counts as disabled, so addTraffic and isOverLimit ignore
        // it.
        if (evtType == 1) {
            return settings.hasImdLimit();
        } else if (evtType == 0) {
            return settings.isLimitConfigured();
        }
        return false;
    }

    private TrafficStats addCount(int evtType, int count) {
        TrafficStats stats = this;
        synchronized (countLock) {
            if (evtType == 1) {
                stats.immediateCount += count;
            } else if (evtType == 0) {
                stats.delayCount += count;
            }
        }
        return stats;
    }

    private TrafficStats addFlow(int evtType, int bytes) {
        TrafficStats stats = this;
        synchronized (countLock) {
            if (evtType == 1) {
                stats.immediateFlow += bytes;
            } else if (evtType == 0) {
                stats.delayFlow += bytes;
            }
        }
        return stats;
    }

    /**
     * True for the stats kept in the main process's file (no process suffix in the cache name).
     */
    public boolean requiresMainProcess() {
        return TextUtils.isEmpty(cacheName);
    }

    public boolean isReset() {
        return reset;
    }

    public boolean resetIfExpired() {
        boolean res = false;
        long curTime = System.currentTimeMillis();

        boolean hasReset = false;
        // 每24小时重置一次流量统计数据
        if (resetTime > 0 && Math.abs(curTime - resetTime) >= RESET_INTERVAL_MS) {
            synchronized (countLock) {
                immediateCount = 0;
                immediateFlow = 0;
                delayCount = 0;
                delayFlow = 0;
            }
            hasReset = true;
            res = true;
        }

        // With resetTime 0 (a fresh store), this only stamps the current time and starts a window,
        // and the call returns false.
        if (hasReset || resetTime <= 0) {
            resetTime = curTime;  // 重置时间
            reset = true;
        }

        // Only a real reset commits here, so the first stamp on a fresh store is not committed by
        // this method. The result is true only when the counters were zeroed and the commit
        // succeeded.
        if (hasReset && !commit()) {
            res = false;
        }

        return res;
    }

    public boolean addTraffic(
            int evtType, int count, int bytes, ReportConfig settings) {
        // When disabled, the counters are left untouched and false is returned. Otherwise the
        // count and the bytes are both added before a single commit, whose result is returned.
        if (!isEnabled(evtType, settings)) return false;
        // 更新事件数和流量
        return this.addCount(evtType, count)
                .addFlow(evtType, bytes).commit();
    }

    public boolean isOverLimit(int evtType, ReportConfig settings, int netType) {
        // Network type 1 is never limited, whatever the tallies.
        if (netType == 1) {
            return false;
        }
        if (!this.isEnabled(evtType, settings)) {
            // 未设置本地流量控制
            return false;
        }

        if (evtType == 1) {
            return settings.isImdLimitExceeded(immediateCount, immediateFlow);
        } else if (evtType == 0) {
            return settings.isDelayLimitExceeded(delayCount, delayFlow);
        }
        return false;
    }

    public int getCount(int evtType) {
        if (evtType == 1) {
            return immediateCount;
        } else if (evtType == 0) {
            return delayCount;
        }
        // -1 marks an unknown evtType, so callers can tell it apart from a real count of 0.
        return -1;
    }
}
