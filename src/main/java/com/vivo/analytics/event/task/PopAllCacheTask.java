/*
 * Drains event caches in one pass. The delay queue is always drained; the immediate and whitelist
 * queues are drained only when the network is unavailable or this instance holds an immediate
 * connection. Everything collected is returned, and the chain is interrupted when nothing was
 * found. reset clears the connection flag for pool reuse.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventCache;

import java.util.ArrayList;
import java.util.List;

public class PopAllCacheTask extends Task<String, List<Event>> {
    public boolean mImmediateConnectionActive = false;

    public PopAllCacheTask(ObjectPool<Task<String, List<Event>>> pool) {
        super(pool, "v-pop-all", "PopAllCacheTask");
    }

    @Override
    public List<Event> process(String s) {
        ArrayList<Event> events = new ArrayList<>(20);
        EventCache<Event> immCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, false);
        EventCache<Event> whitelistCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, true);
        EventCache<Event> delayCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_DELAY, false);
        if (delayCache.getCount() != 0) {
            events.addAll(delayCache.pollAll());
        }
        // With the network available and no held connection, immediate and whitelist events stay
        // in their queues.
        if (!NetworkUtils.isNetworkAvailable(scheduler.getAppConfig().getNetworkType()) || mImmediateConnectionActive) {
            events.addAll(immCache.pollAll());
            events.addAll(whitelistCache.pollAll());
        }
        if (events.size() == 0) {
            interrupt("Pop cache data is empty");
        }
        return events;
    }

    @Override
    public void reset() {
        super.reset();
        this.mImmediateConnectionActive = false;
    }
}
