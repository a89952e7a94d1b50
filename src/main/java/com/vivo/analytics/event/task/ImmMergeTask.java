package com.vivo.analytics.event.task;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

/**
 * Puts popped immediate events into one upload. When the app's config allows merging, stored rows
 * of earlier failed immediate uploads go with them.
 */
public class ImmMergeTask extends Task<List<Event>, UploadResult> {
    public ImmMergeTask(ObjectPool<Task<List<Event>, UploadResult>> pool) {
        super(pool, "v-imm-merge", "ImmMergeTask");
    }

    @Override
    public UploadResult process(List<Event> events) {
        List<EventEntity> merged = null;
        // Nothing is merged into an empty upload, which is not sent.
        if (events != null && !events.isEmpty() && scheduler.getAppConfig().isImdMergeEnabled()) {
            merged = scheduler.getCacheAssist().takeForMerge();
            if (Logger.debugEnabled) {
                Logger.debug(logTag, getLogPrefix() + "merge stored events: " + merged.size());
            }
        }
        return UploadResult.forEvents(events, merged);
    }
}
