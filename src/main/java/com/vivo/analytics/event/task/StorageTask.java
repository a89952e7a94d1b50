/*
 * Stores a batch of events for one app and then routes them. Each event becomes an entity numbered
 * from the last stored id and goes into the all list plus either the cache list or the delay list.
 * The all list is inserted and write failures are counted. A limit-report action is dispatched
 * when it is enabled, the stored total reaches the configured limit and the network is available.
 * A save result (300 or 301) is then dispatched, cache entities go to the cache assist and delay
 * entities are released. The three lists are instance fields cleared only by reset, so they
 * accumulate across calls until it runs.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.ArrayList;
import java.util.List;

public class StorageTask extends Task<List<Event>, Integer> {
    /**
     * Enables the limit-report action after insertion; false after reset.
     */
    public boolean mLimitReportEnabled = false;
    /**
     * Every converted entity of the current batch, in input order; this is the list written to
     * storage.
     */
    public final List<EventEntity> mAllEvents = new ArrayList<>();
    public final List<EventEntity> mCacheEvents = new ArrayList<>();
    public final List<EventEntity> mDelayEvents = new ArrayList<>();

    public StorageTask(ObjectPool<Task<List<Event>, Integer>> pool) {
        super(pool, "v-storage", "StorageTask");
    }

    private void releaseList(List<EventEntity> list) {
        for (EventEntity entity : list) {
            entity.release();
        }
        list.clear();
    }

    @Override
    public Integer process(List<Event> data) {
        int insertedCount = 0;
        String logTag = getLogPrefix();
        if (Logger.debugEnabled) {
            Logger.debug(this.logTag, logTag + "apply:" + data);
        }
        if (data == null || data.size() == 0) {
            // A null or empty batch returns 0 before the table is prepared or anything is
            // dispatched.
            return 0;
        }
        // The table of this appId is prepared inline, before the insert.
        DbInitTask task = this.pools.obtainDbInitTask(this.scheduler, this.chain, this.tag);
        task.process(data);
        task.pool.release(task);
        // The last stored id is the base the converter receives for each entity in this batch.
        int index = this.scheduler.getEventAdapter().getLastEventId(this.appId);
        for (Event event : data) {
            EventEntity entity = this.scheduler.getConverter().getEventEntity(event, index, this.appInfo.getIdentifierRegistry(), this.scheduler.getAppConfig());
            this.mAllEvents.add(entity);
            // Events for which shouldDelayUpload is false go to mCacheEvents, which is handed to
            // the upload handler. The rest go to mDelayEvents, which is released below.
            if (!EventUtils.shouldDelayUpload(event)) {
                if (Logger.debugEnabled) {
                    Logger.info(this.logTag, logTag + "imm failed event add to cache: " + event);
                }
                this.mCacheEvents.add(entity);
            } else {
                this.mDelayEvents.add(entity);
            }
        }
        if (Logger.debugEnabled) {
            for (int i = 0; i < this.mAllEvents.size(); i++) {
                Logger.info(this.logTag, logTag + "SQL_INSERT_11111 mAppId:" + this.appId + " index: " + i + " EventEntity:" + this.mAllEvents.get(i));
            }
        }
        List<EventEntity> inserted = this.scheduler.getEventAdapter().insertEvents(this.appId, this.mAllEvents, logTag);
        if (inserted != null) {
            insertedCount = inserted.size();
        }
        int total = this.scheduler.getEventAdapter().getEventCount(this.appId);
        if (Logger.debugEnabled) {
            Logger.info(this.logTag, logTag + "insert event of count: " + insertedCount);
        }
        // Entities not returned by insertEvents count as write failures; e.g. 10 converted and 8
        // inserted records 2.
        int storageErrorCount = this.mAllEvents.size() - insertedCount;
        if (storageErrorCount > 0) {
            this.dataWarn.addWriteFailedDelay(storageErrorCount);
        }
        int needUploadCount = this.scheduler.getAppConfig().getReportLimitCount();
        // Example: with a limit of 100, a total of 100 after insert, the flag on and the network
        // up, action limitReport is dispatched with code 300; its detail text is built only with
        // debug logging.
        if (this.mLimitReportEnabled && total >= needUploadCount && NetworkUtils.isNetworkAvailable(this.scheduler.getAppConfig().getNetworkType())) {
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 300, "limitReport", Logger.debugEnabled ? "storage totalCount = " + total + ", upload data" : null));
        }
        // 300 when at least one row was inserted, otherwise 301, however many others failed.
        int code = insertedCount > 0 ? 300 : 301;
        String msg = insertedCount > 0 ? "save data success!" : "save events data failed ! ";
        this.dispatcher.dispatchResult(ReportMessage.obtain().withEvents(this.appId, data, code, msg));
        this.scheduler.getCacheAssist().addCacheEvents(this.mCacheEvents);
        // Only the delay entities are released here. The cache entities were handed to the cache
        // assist, and the all list still refers to both until reset.
        releaseList(this.mDelayEvents);
        // Returns the input size, not the inserted count.
        return data.size();
    }

    @Override
    public void reset() {
        super.reset();
        this.mLimitReportEnabled = false;
        this.mAllEvents.clear();
        this.mCacheEvents.clear();
        this.mDelayEvents.clear();
    }
}
