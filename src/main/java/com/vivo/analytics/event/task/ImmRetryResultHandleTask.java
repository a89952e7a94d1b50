/*
 * Handles the HTTP outcome of a retry upload of stored entities. Success records statistics and
 * sends the retry entities down the cache assist's retry-success path. Failure dispatches code 212
 * and sends them down the retry-failure path. A null response only interrupts the chain. A pooled
 * ImmRetryResultCallback is obtained before the branch and released after it on every path; it
 * lets the cache assist schedule a delayed upload and delete the entities it names. The input
 * result is returned as the output.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.cache.CacheAssist;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.List;

public class ImmRetryResultHandleTask extends Task<UploadResult, UploadResult> {
    public ImmRetryResultHandleTask(ObjectPool<Task<UploadResult, UploadResult>> pool) {
        super(pool, "v-retry-imme", "ImmRetryResultHandleTask");
    }

    @Override
    public UploadResult process(UploadResult result) {
        HttpResponse response = result.getResponse();
        List<EventEntity> entities = result.getRetryEntities();
        // Obtained before the response is checked, so the null-response path also obtains one and
        // releases it.
        ImmRetryResultCallback cb = ImmRetryResultCallback.obtain(this.appId, this.scheduler);
        // This local shadows the logTag field: the local holds the log prefix, while the field is
        // the tag passed to Logger.
        String logTag = getLogPrefix();
        if (response != null) {
            if (response.isSuccess()) {
                // Success is counted by the number of retry entities, not by events.
                this.dataWarn.addSuccess(entities.size(), 1).commit();
                // Same rule as for immediate uploads: traffic is recorded only when errorCode is
                // neither 1 nor negative.
                if (!(response.errorCode == 1 || response.errorCode <= -1)) {
                    this.dataWarn.addDataCost(response.getTotalBytes(), 10).commit();
                }
                this.scheduler.getCacheAssist().onRetrySuccess(entities, cb, logTag);
                if (Logger.debugEnabled) {
                    Logger.info(this.logTag, logTag + "retry events upload success!");
                }
            } else {
                this.dispatcher.dispatchResult(ReportMessage.obtain().withMessage(this.appId, 212, "重试上报失败"));
                this.scheduler.getCacheAssist().onRetryFailure(entities, cb, logTag);
                if (Logger.debugEnabled) {
                    Logger.info(this.logTag, logTag + "retry events upload failure!!!");
                }
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.info(this.logTag, logTag + "response is exception!!!,interrupt");
            }
            interrupt("retry response is null");
        }
        cb.release();
        return result;
    }

    public static class ImmRetryResultCallback extends ObjectPool.Poolable<ImmRetryResultCallback> implements CacheAssist.Callback {
        public static final ObjectPool<ImmRetryResultCallback> pool = new ObjectPool<>(2, "CacheAssistCallback", new ObjectPool.Factory<ImmRetryResultCallback>() {
            @Override
            public ImmRetryResultCallback create() {
                return new ImmRetryResultCallback();
            }
        });
        public String appId;
        public TaskScheduler scheduler;

        public static ImmRetryResultCallback obtain(String appId, TaskScheduler scheduler) {
            ImmRetryResultCallback cb = pool.acquire();
            if (cb != null) {
                cb.scheduler = scheduler;
                cb.appId = appId;
            }
            return cb;
        }

        @Override // com.vivo.analytics.internal.cache.CacheAssist.Callback
        public void onResult(boolean restore, List<EventEntity> events, String reason) {
            // Schedules a delayed upload first when restore is set, then deletes the named
            // entities for this app.
            if (restore) {
                this.scheduler.scheduleUploadDelay("uploadDelaySchedule");
            }
            if (events != null) {
                this.scheduler.getEventAdapter().deleteEvents(this.appId, events, reason);
            }
        }

        @Override // com.vivo.analytics.core.utils.ObjectPool.Poolable
        public void reset() {
            this.scheduler = null;
            this.appId = null;
        }

        public void release() {
            pool.release(this);
        }
    }
}
