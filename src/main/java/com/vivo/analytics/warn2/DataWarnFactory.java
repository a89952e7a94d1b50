/*
 * Counts data outcomes per app and event type, keeps the counts in a PreferenceCache table and
 * turns them into WarnEvents. The counts cover successes, deletes, failed writes, creations and
 * data-moving cost. Callers bump counters with the add methods and then call commit, which posts
 * one delayed flush on the given Handler, so a burst of commits ends in a single store write.
 * collectEvents builds one event per non-zero counter and, when asked to clear, zeroes the
 * counters and commits again. Each record also owns an InitWarn for the same app, which it reads
 * only for its version.
 */
package com.vivo.analytics.warn2;

import android.content.Context;
import android.os.Handler;

import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.warn.Warn;
import com.vivo.analytics.warn.WarnEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataWarnFactory {
    public static final String TAG = "DataWarns";

    /**
     * Shared instance returned by getNoOp; create builds a fresh NoOpDataWarn instead of returning
     * this one.
     */
    public static final DataWarn EMPTY = new NoOpDataWarn();

    public interface DataWarn extends Warn {

        /**
         * 增加删除事件延时异常
         */
        DataWarn addDeleteDelay(int deleteDelay);

        /**
         * 增加输出成功异常
         */
        DataWarn addSuccess(int successCount, int code);

        /**
         * 增加输出失败异常
         */
        DataWarn addWriteFailedDelay(int failedDelay);

        /**
         * 增加数据搬运耗时异常
         */
        DataWarn addDataCost(long cost, int code);

        /**
         * 增加数据创建量方法
         */
        DataWarn addCreate(int count, int code);
    }

    public static class NoOpDataWarn implements DataWarn {
        @Override
        public DataWarn addWriteFailedDelay(int failedDelay) {
            return this;
        }

        @Override
        public DataWarn addSuccess(int successCount, int code) {
            return this;
        }

        @Override
        public DataWarn addDeleteDelay(int deleteDelay) {
            return this;
        }

        @Override
        public DataWarn addDataCost(long cost, int code) {
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            return Collections.emptyList();
        }

        @Override
        public DataWarn addCreate(int create, int code) {
            return this;
        }

        @Override
        public boolean commit() {
            return true;
        }

    }

    public static DataWarn getNoOp() {
        return EMPTY;
    }

    /**
     * appId "65" gets a no-op warn that stores nothing and whose commit returns true.
     */
    public static DataWarn create(Context ctx, ProcessNameUtils processNameUtils, String appId, int warnType, Handler worker) {
        if ("65".equals(appId)) {
            return new NoOpDataWarn();
        }
        return new DataWarnRecord(ctx, processNameUtils, appId, warnType, worker);
    }

    @DbTable("warn-param-data")
    public static class DataWarnRecord extends PreferenceCache implements DataWarn {

        public static final int CODE_SINGLE_DELAY = 101;
        public static final int CODE_SINGLE_IMD = 102;
        public static final int CODE_TRACE_DELAY = 201;
        public static final int CODE_TRACE_IMD = 202;
        public static final int CODE_MONITOR_DELAY = 301;
        public static final int CODE_MONITOR_IMD = 302;
        public static final int HANDLER_DELAY_MS = 3000;

        @ConfigKey("success-delay")
        public int successDelay;
        @ConfigKey("success-imd")
        public int successImd;
        @ConfigKey("delete-delay")
        public int deleteDelay;
        @ConfigKey("write-failed-delay")
        public int writeFailedDelay;
        @ConfigKey("data-cost-delay")
        public long dataCostDelay;
        @ConfigKey("data-cost-imd")
        public long dataCostImd;
        @ConfigKey("create-delay")
        public int createDelay;
        @ConfigKey("create-imd")
        public int createImd;
        public String appId;
        public final Runnable flushRunnable;
        public final Handler handler;
        public InitWarnFactory.InitWarn initWarn;
        public volatile boolean scheduled = false;
        public int warnType;

        public DataWarnRecord(Context ctx, ProcessNameUtils processNameUtils, String appId, int warnType, Handler worker) {
            // The name passed on joins appId and warnType with a dash, e.g. "abc-1" for appId
            // "abc" and type 1, so different types of one app use different names.
            super(ctx, processNameUtils.getProcessSuffix(), appId + "-" + warnType);
            successDelay = 0;
            successImd = 0;
            deleteDelay = 0;
            writeFailedDelay = 0;
            createDelay = 0;
            createImd = 0;
            dataCostDelay = 0;
            dataCostImd = 0;
            // All counters are zeroed before loadAll(true) runs, while appId, warnType and the
            // handler are set only after it.
            loadAll(true);
            this.appId = appId;
            this.warnType = warnType;
            // An empty version is passed, so InitWarnRecord keeps the version it loaded, and that
            // value becomes app_version in every event built here.
            initWarn = InitWarnFactory.create(ctx, processNameUtils, appId, "");
            handler = worker;
            flushRunnable = new Runnable() {
                @Override
                public void run() {
                    scheduled = false;
                    flush();
                }
            };
        }

        @Override
        public boolean commit() {
            // 延迟提交，同一时间只调度一次
            if (!scheduled) {
                // Calls within the 3000 ms window collapse into one write. The flag clears just
                // before the flush runs, so a later change schedules another write.
                scheduled = true;
                handler.postDelayed(flushRunnable, HANDLER_DELAY_MS);
            }
            return true;
        }

        private void flush() {
            // Goes straight to the PreferenceCache write, bypassing the delay in this class's
            // commit.
            super.commit();
        }

        @Override
        public DataWarn addWriteFailedDelay(int failedDelay) {
            // The add methods only change memory. Nothing is stored until commit runs and its
            // delayed flush fires.
            writeFailedDelay += failedDelay;
            return this;
        }

        @Override
        public DataWarn addSuccess(int successCount, int code) {
            // Code 0 selects the delay counter and any other code selects the imd counter;
            // addDataCost and addCreate split the same way.
            if (code == 0) {
                successDelay += successCount;
            } else {
                successImd += successCount;
            }
            return this;
        }

        @Override
        public DataWarn addDeleteDelay(int delCount) {
            deleteDelay += delCount;
            return this;
        }

        @Override
        public DataWarn addDataCost(long cost, int code) {
            if (code == 0) {
                dataCostDelay += cost;
            } else {
                dataCostImd += cost;
            }
            return this;
        }

        @Override
        public DataWarn addCreate(int create, int code) {
            if (code == 0) {
                createDelay += create;
            } else {
                createImd += create;
            }
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            // Builds up to eight events, one per non-zero counter, in a fixed order. For warnType
            // EVENT_TYPE_TRACE with successDelay 5 and dataCostImd 1200, the result is an
            // 00001|065 event with event_type 201 and event_count 5, then an 00005|065 event with
            // event_type 202, event_count 0 and data_cost 1200.
            final List<Event> eventList = new ArrayList<>(8);
            if (successDelay > 0) {
                eventList.add(new WarnEvent("00001|065", buildParams(0, successDelay, 0L)));
            }
            if (successImd > 0) {
                eventList.add(new WarnEvent("00001|065", buildParams(1, successImd, 0L)));
            }
            if (deleteDelay > 0) {
                eventList.add(new WarnEvent("00002|065", buildParams(0, deleteDelay, 0L)));
            }
            if (writeFailedDelay > 0) {
                eventList.add(new WarnEvent("00003|065", buildParams(0, writeFailedDelay, 0L)));
            }
            if (createDelay > 0) {
                eventList.add(new WarnEvent("00004|065", buildParams(0, createDelay, 0L)));
            }
            if (createImd > 0) {
                eventList.add(new WarnEvent("00004|065", buildParams(1, createImd, 0L)));
            }
            if (dataCostDelay > 0) {
                eventList.add(new WarnEvent("00005|065", buildParams(0, 0, dataCostDelay)));
            }
            if (dataCostImd > 0) {
                eventList.add(new WarnEvent("00005|065", buildParams(1, 0, dataCostImd)));
            }

            // The events are built before the reset, so the caller keeps the values just read.
            if (clear) {
                resetCounts();
            }

            return eventList;
        }

        private boolean resetCounts() {
            successDelay = 0;
            successImd = 0;
            deleteDelay = 0;
            writeFailedDelay = 0;
            createDelay = 0;
            createImd = 0;
            dataCostDelay = 0;
            dataCostImd = 0;
            // Goes through this class's commit, so the zeroed counters reach storage only after
            // the delayed flush.
            return commit();
        }

        /**
         * Maps the record's warnType and its delay/imd code to a code from 101 to 302; any other
         * warnType gives -1, which is sent as event_type "-1".
         */
        private int toEventType(int warnType, int code) {
            switch (warnType) {
                case Event.EVENT_TYPE_TRACE:
                    return (code == 0) ? CODE_TRACE_DELAY : CODE_TRACE_IMD;
                case Event.EVENT_TYPE_SINGLE:
                    return (code == 0) ? CODE_SINGLE_DELAY : CODE_SINGLE_IMD;
                case Event.EVENT_TYPE_MONITOR:
                    return (code == 0) ? CODE_MONITOR_DELAY : CODE_MONITOR_IMD;
                default:
                    return -1;
            }
        }

        private Map<String, String> buildParams(int code, int count, long dataCost) {
            final Map<String, String> p = new HashMap<>();
            p.put("app_id", appId);
            p.put("event_type", String.valueOf(toEventType(warnType, code)));
            p.put("app_version", initWarn.getVersion());
            p.put("event_count", String.valueOf(count));
            // data_cost appears only on cost events, because count events pass 0L; cost events
            // carry event_count 0 instead.
            if (dataCost > 0) {
                p.put("data_cost", String.valueOf(dataCost));
            }
            return p;
        }
    }
}
