package com.vivo.analytics.event.task;

import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a delay query: takes every event out of the delay cache so that the storage step
 * writes them before the query reads the table. The input is the upload size of the query.
 */
public class DelayEventPopTask extends Task<Integer, List<Event>> {
    public DelayEventPopTask(ObjectPool<Task<Integer, List<Event>>> pool) {
        super(pool, "v-delay-pop", "DelayEventPopTask");
    }

    @Override
    public List<Event> process(Integer uploadSize) {
        EventCache<Event> delayCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_DELAY, false);
        List<Event> events = new ArrayList<>(delayCache.getCount());
        if (delayCache.getCount() != 0) {
            events.addAll(delayCache.pollAll());
        }
        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() + "pop delay events: " + events.size() + ", upSize: " + uploadSize);
        }
        return events;
    }
}
