package com.vivo.analytics.event.task;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Always drains the delay cache. The immediate and whitelist caches are drained only when the
 * network is unavailable or this task holds an immediate connection. The order is delay,
 * immediate, whitelist.
 */
public class PopAllCacheTask extends TaskBase<String, List<Event>> {
    public boolean mImmediateConnectionActive = false;

    public PopAllCacheTask(ObjectPool<TaskBase<String, List<Event>>> pool) {
        super(pool, "v-pop-all", "PopAllCacheTask");
    }

    @Override
    public List<Event> apply(String s) {
        ArrayList<Event> events = new ArrayList<>(20);
        EventCache<Event> immCache = context.getEventCache(10, false);
        EventCache<Event> whitelistCache = context.getEventCache(10, true);
        EventCache<Event> delayCache = context.getEventCache(11, false);
        if (delayCache.getCount() != 0) {
            events.addAll(delayCache.pollAll());
        }
        if (!NetworkUtils.isNetworkAvailable(context.getConfig().getNetworkType()) || mImmediateConnectionActive) {
            events.addAll(immCache.pollAll());
            events.addAll(whitelistCache.pollAll());
        }
        if (events.size() == 0) {
            log("Pop cache data is empty");
        }
        return events;
    }

    /**
     * Clear the flag so a pooled instance does not drain the immediate caches by mistake.
     */
    @Override
    public void reset() {
        super.reset();
        this.mImmediateConnectionActive = false;
    }
}
