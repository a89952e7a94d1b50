/*
 * First task in a chain: when the scheduler's event adapter has not yet prepared storage for this
 * appId, it builds a session entity, calls prepare to set up the table and get a rawId, and passes
 * that rawId to the data-warn stats. The payload passes through unchanged to the next task.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventAdapter;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.internal.log.Logger;

/**
 * 此{@code TaskNode}用于初始化appid对应的缓存表结构，并缓存rawId
 */
public class DbInitTask extends Task<Object, Object> {
    public DbInitTask(ObjectPool<Task<Object, Object>> pool) {
        super(pool, "v-db-init", "DBInitTask");
    }

    @Override
    public Object process(Object input) {
        String log = getLogPrefix();
        if (Logger.debugEnabled) {
            Logger.debug(logTag, log + "enter apply(), appId: " + appId + ", eventType: " + scheduler.getEventType());
        }
        EventAdapter dbAdapter = scheduler.getEventAdapter();
        // Preparation runs once per appId; after that isPrepared returns true and this block is
        // skipped.
        if (!dbAdapter.isPrepared(appId)) {
            // 该appId从没使用过，prepare，并缓存起来
            EventEntity entity = scheduler.getConverter().getSessionEntity(appInfo.getIdentifierRegistry(), scheduler.getAppConfig());
            // create table and cache rawId
            int rawId = dbAdapter.prepare(appId, entity, scheduler.getAppConfig(), log);
            scheduler.getDataWarn().addWriteFailedDelay(rawId);
            if (Logger.debugEnabled) {
                Logger.info(logTag, log + "appId: " + appId + ", eventType: " + scheduler.getEventType()
                        + ", prepare() rawId: " + rawId);
            }
        }
        // The input is returned as is, so this step only adds side effects and the next task sees
        // the same payload.
        return input;
    }

    public void submit() { // 提交当前任务去执行
        // The worker is the one given to this task by TaskChain.link.
        worker.execute(this);
    }


}
