/*
 * Gives each task of a chain the shared state of the processor it runs for: event caches and
 * counters per level, the app config, converter, adapter, cache assist, worker, traffic stats and
 * data-warn hook. It also offers a way to schedule a delayed upload. Tasks reach it through their
 * scheduler field.
 */
package com.vivo.analytics.dispatch2;

import com.vivo.analytics.a.cache.CacheAssistListener;
import com.vivo.analytics.a.cache.EventAdapter;
import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.a.executor.Worker;
import com.vivo.analytics.a.trace.TraceStashApi;
import com.vivo.analytics.converter.Converter;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.warn2.DataWarnFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tasks of a chain read from the processor of one app and event type (DataProcessor).
 */
public interface TaskScheduler {

    TraceStashApi getTraceProvider();

    /**
     * DelayEventPopTask passes Event.ORIGIN_TYPE_DELAY as level and false for whitelist to reach
     * the delay cache.
     */
    EventCache<Event> getEventQueue(int level, boolean whitelist);

    AtomicInteger getCounter(int level);

    AtomicInteger getDelaySendingCount();

    void scheduleUploadDelay(String action);

    ReportConfig getAppConfig();

    EventAdapter getEventAdapter();

    Converter getConverter();

    CacheAssistListener getCacheAssist();

    Worker getProcessWorker();

    TrafficStats getTrafficStats();

    int getEventType();

    int getEventCount(int level);

    DataWarnFactory.DataWarn getDataWarn();
}
