package com.vivo.analytics.event.task;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

/**
 * First step of a retry: takes the next batch of stored rows whose immediate upload failed. With
 * none waiting, the chain stops here.
 */
public class ImmRetryTask extends Task<String, UploadResult> {
    public ImmRetryTask(ObjectPool<Task<String, UploadResult>> pool) {
        super(pool, "v-imm-retry", "ImmRetryTask");
    }

    @Override
    public UploadResult process(String s) {
        List<EventEntity> entities = scheduler.getCacheAssist().takeForRetry();
        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() + "retry events: " + entities.size());
        }
        if (entities.isEmpty()) {
            interrupt("no failed events to retry");
        }
        return UploadResult.forRetry(entities);
    }
}
