/*
 * Hands out increasing log IDs, with separate counters for realtime and delayed events. Alongside
 * the counters it keeps the lowest and highest ID issued of each kind, the day of issue and a
 * fixed version value, all as annotated fields of a PreferenceCache loaded in the constructor.
 * Each nextLogId call first checks whether the stored day or version differs from the current one.
 * If so, it dispatches a warning event carrying the old ranges and clears them, and on a version
 * change it also restarts both counters. After issuing an ID it queues a delayed message, and the
 * handler on the given looper then calls the inherited commit().
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.analytics.internal.handler.BaseHandler;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.core.utils.TimeUtils;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.warn.WarnEvent;

import java.util.HashMap;
import java.util.Map;

@DbTable("analytics_log_id")
public class LogIdManager extends PreferenceCache {

    /**
     * The only message code used: nextLogId and scheduleReport both post it, and LogIdHandler
     * calls commit() only for it.
     */
    public static final int MSG_LOG_ID = 0x000b;

    @ConfigKey("realtime_max_log_id")
    public long realtimeMaxLogId;

    @ConfigKey("realtime_min_log_id")
    public long realtimeMinLogId;

    @ConfigKey("delay_max_log_id")
    public long delayMaxLogId;

    @ConfigKey("delay_min_log_id")
    public long delayMinLogId;

    @ConfigKey("sdk_version")
    public String sdkVersion;

    @ConfigKey("on_date")
    public String logDay;

    @ConfigKey("delay_log_id")
    public long delayLogId;

    @ConfigKey("realtime_log_id")
    public long realtimeLogId;

    public Looper mLooper;
    public Handler mHandler;
    public String processName;

    public String appId;

    /**
     * The handler is bound to the supplied looper, so commit() runs on that looper's thread rather
     * than the caller's.
     */
    public LogIdManager(Context context, String processName, String appId, Looper looper) {
        super(context, processName, appId);
        loadAll(true);

        this.processName = processName;
        this.mLooper = looper;
        this.appId = appId;
        mHandler = new LogIdHandler(mLooper);
    }

    /**
     * versionChanged is computed up front because it is needed twice: to trigger the roll-over and
     * to decide whether resetLogIds also clears the counters. Reporting must come before
     * resetting, since collectFields reads the ranges that resetLogIds zeroes.
     */
    private void rollOverIfNeeded() {
        boolean versionChanged = isVersionChanged();
        if (isDateChanged() || versionChanged) {
            reportLogIds();
            resetLogIds(versionChanged);
        }
    }

    /**
     * sdkVersion and logDay still hold the previous values here, because nextLogId overwrites them
     * only after the roll-over. log_day goes through String.valueOf, so a null day becomes the
     * text null, while sdkVersion is stored as it is. process_name is left out when empty.
     */
    private Map<String, String> collectFields() {
        Map<String, String> map = new HashMap<>();
        map.put("original_version", sdkVersion);
        map.put("app_id", appId);
        map.put("log_day", String.valueOf(logDay));
        map.put("real_log_min", String.valueOf(realtimeMinLogId));
        map.put("real_log_max", String.valueOf(realtimeMaxLogId));
        map.put("delay_log_min", String.valueOf(delayMinLogId));
        map.put("delay_log_max", String.valueOf(delayMaxLogId));
        if (!TextUtils.isEmpty(processName)) {
            map.put("process_name", processName);
        }
        return map;
    }

    /**
     * An empty or null logDay, as before the first ID is issued, never counts as a change, so the
     * first call does not report. Otherwise it is a plain string match against today's date from
     * TimeUtils.formatTodayGmt8.
     */
    private boolean isDateChanged() {
        return !TextUtils.isEmpty(logDay) && !logDay.equals(TimeUtils.formatTodayGmt8());
    }

    /**
     * Follows the same empty-means-unchanged rule as isDateChanged; any stored value other than
     * the text of the fixed version counts as a change.
     */
    private boolean isVersionChanged() {
        return !TextUtils.isEmpty(sdkVersion) && !sdkVersion.equals(String.valueOf(3408));
    }

    private void reportLogIds() {
        WarnEvent warnEvent = new WarnEvent("00011|065", collectFields());
        EventCenter.getInstance().dispatch("65", warnEvent);
    }

    /**
     * Zero means no ID has been recorded yet. IDs start at 1 because of the pre-increment in
     * nextLogId. Example: after a reset, IDs 5, 6 and 7 give min 5 and max 7.
     */
    private void updateLogIdRange(int logId, boolean realtime) {
        if (realtime) {
            realtimeMaxLogId = realtimeMaxLogId == 0 ? logId : Math.max(logId, realtimeMaxLogId);
            realtimeMinLogId = realtimeMinLogId == 0 ? logId : Math.min(logId, realtimeMinLogId);
        } else {
            delayMaxLogId = delayMaxLogId == 0 ? logId : Math.max(logId, delayMaxLogId);
            delayMinLogId = delayMinLogId == 0 ? logId : Math.min(logId, delayMinLogId);
        }
    }

    private void resetLogIds(boolean needResetId) {
        // Zeroing the ranges lets updateLogIdRange take the next ID as both the new min and max.
        // The counters survive a day change, so IDs keep rising across days and restart only on a
        // version change.
        delayMaxLogId = delayMinLogId = realtimeMinLogId = realtimeMaxLogId = 0;
        if (needResetId) {
            delayLogId = realtimeLogId = 0;
        }
    }

    /**
     * Replaces any pending delayed commit with one posted immediately, so the fields are committed
     * without waiting out the 100 ms delay.
     */
    public void scheduleReport() {
        if (mHandler.hasMessages(MSG_LOG_ID)) {
            mHandler.removeMessages(MSG_LOG_ID);
        }
        mHandler.sendEmptyMessage(MSG_LOG_ID);
    }

    public String nextLogId(boolean realtime) {
        // The roll-over runs before the increment, so after a version change the new ID restarts
        // from 1.
        rollOverIfNeeded();
        long id;
        if (realtime) {
            id = ++realtimeLogId;
        } else {
            id = ++delayLogId;
        }
        String logId = String.valueOf(id);
        // The day and version are stamped after the roll-over, so the next call compares against
        // today and this version.
        logDay = TimeUtils.formatTodayGmt8();
        sdkVersion = String.valueOf(3408);
        // The range update takes an int, so the long ID passes through its string form, which
        // parseInt accepts only up to Integer.MAX_VALUE.
        updateLogIdRange(Integer.parseInt(logId), realtime);

        // Schedules a commit only if none is pending, so calls within the same 100 ms share a
        // single commit.
        if (!mHandler.hasMessages(MSG_LOG_ID)) {
            mHandler.sendEmptyMessageDelayed(MSG_LOG_ID, 100);
        }
        return logId;
    }

    public class LogIdHandler extends BaseHandler<Object> {

        public LogIdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean handleMessage(int what, Object o) {
            // Commits whether the message was posted with the delay by nextLogId or immediately by
            // scheduleReport.
            if (what == MSG_LOG_ID) {
                commit();
            }
            return false;
        }

        @Override
        public String getThreadName() {
            return "LogIdHandler";
        }
    }
}
