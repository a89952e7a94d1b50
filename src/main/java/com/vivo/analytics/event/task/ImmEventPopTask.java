/*
 * Pulls one segment of immediate-origin events for upload, limited by a shared counter that caps
 * how many immediate connections run at once. process reads the whitelist queue first and the
 * plain immediate queue otherwise. It takes a counter slot the first time it finds work and hands
 * the slot back once both queues are empty. reset clears the held-slot flag, so an instance reused
 * from the pool starts without a slot.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImmEventPopTask extends Task<String, List<Event>> {
    /**
     * True while this instance holds one slot of the immediate counter; process sets it when a
     * slot is taken and only reset clears it.
     */
    public boolean mImmediateConnectionActive = false;

    public ImmEventPopTask(ObjectPool<Task<String, List<Event>>> pool) {
        super(pool, "v-imme-pop", "ImmEventPopTask");
    }

    @Override
    public List<Event> process(String s) {
        ArrayList<Event> events = new ArrayList<>(20);
        EventCache<Event> immCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, false);
        EventCache<Event> whitelistCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, true);
        AtomicInteger counter = scheduler.getCounter(Event.ORIGIN_TYPE_IMMEDIATE);
        // Work exists if either queue is non-empty; when both are empty the else branch ends the
        // chain and returns any slot held.
        if (immCache.getCount() != 0 || whitelistCache.getCount() != 0) {
            // take one immediate connection slot unless this task already holds one
            if (!mImmediateConnectionActive) {
                // Decrement first, then check: a result below zero means no slot was free, so the
                // decrement is undone before interrupting. Example: a counter at 0 becomes -1, is
                // restored to 0, and an empty list is returned.
                int count = counter.decrementAndGet();
                if (count < 0) {
                    counter.getAndIncrement();
                    interrupt("concurrentCount 0");
                    return events;
                } else {
                    mImmediateConnectionActive = true;
                    if (Logger.debugEnabled) {
                        Logger.info(logTag, getLogPrefix() + "event type : " + scheduler.getEventType() + " , appId : " + appId + " decrement one immediate connection ; still has " + counter.get());
                    }
                }
            }
            // Whitelisted events are drained ahead of plain immediate ones, and each call takes
            // one segment from one queue.
            if (whitelistCache.getCount() != 0) {
                events.addAll(whitelistCache.pollSegment());
            } else {
                events.addAll(immCache.pollSegment());
            }
            return events;
        } else {
            interrupt("imme and whitelist cache data is empty");
            // Gives back the slot this instance took earlier; an instance that never took one
            // leaves the counter alone.
            if (mImmediateConnectionActive) {
                counter.getAndIncrement();
                if (Logger.debugEnabled) {
                    Logger.info(logTag, getLogPrefix() + "event type : " + scheduler.getEventType() + " , appId : " + appId + " release one immediate connection");
                }
            }
            return events;
        }
    }

    @Override
    public void reset() {
        super.reset();
        this.mImmediateConnectionActive = false;
    }
}
