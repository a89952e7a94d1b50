package com.vivo.analytics.event.task;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventAdapter;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.internal.log.Logger;

/**
 * 此{@code TaskNode}用于初始化appid对应的缓存表结构，并缓存rawId
 */
public class DbInitTask extends TaskNode<Object, Object> {
    public DbInitTask(ObjectPool<TaskNode<Object, Object>> pool) {
        super(pool, "v-db-init", "DBInitTask");
    }

    /**
     * Prepares storage only the first time an appId is seen. Later calls pass input through
     * unchanged.
     */
    @Override
    public Object apply(Object input) {
        String log = getLogPrefix();
        if (Logger.debugEnabled) {
            Logger.debug(logTag, log + "enter apply(), appId: " + appId + ", eventType: " + context.getEventType());
        }
        EventAdapter dbAdapter = context.getEventAdapter();
        if (!dbAdapter.hasAppId(appId)) {
            // 该appId从没使用过，prepare，并缓存起来
            EventEntity entity = context.getEventBuilder().createEntity(config.getIdentifierRegistry(), context.getConfig());
            // create table and cache rawId
            int rawId = dbAdapter.prepare(appId, entity, context.getConfig(), log);
            // The rawId returned by prepare() goes to the data-warn counter on every first-time
            // prepare.
            context.getDataWarn().addWriteFailedDelay(rawId);
            if (Logger.debugEnabled) {
                Logger.info(logTag, log + "appId: " + appId + ", eventType: " + context.getEventType()
                        + ", prepare() rawId: " + rawId);
            }
        }
        return input;
    }

    /**
     * Queues this node on its own worker.
     */
    public void submit() { // 提交当前任务去执行
        worker.enqueue(this);
    }


}
