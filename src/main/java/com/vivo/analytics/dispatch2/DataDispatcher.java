/*
 * Routes each appId's analytics work to its own DataProcessor, created the first time that appId
 * is used. All processors built by one dispatcher share its event adapter, converter and storage
 * worker, as well as the static process worker. Every entry point except flush and
 * isReportAvailable goes through getOrCreateProcessor, which reads the config, traffic stats and
 * callback from the caller's ProcessorAccess. Each processor's result callback reacts to a few
 * codes, either by trimming caches across all processors or by telling the access of a failure or
 * an outdated config, and then forwards every message to that appId's callback.
 */
package com.vivo.analytics.dispatch2;

import android.content.Context;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.a.cache.CacheAssistListener;
import com.vivo.analytics.a.cache.EventAdapter;
import com.vivo.analytics.a.cache.EventAdapterImpl;
import com.vivo.analytics.a.executor.Worker;
import com.vivo.analytics.a.executor.WorkerFactory;
import com.vivo.analytics.internal.report.model.ReportMessage;
import com.vivo.analytics.callback.CallbackDispatcher;
import com.vivo.analytics.converter.Converter;
import com.vivo.analytics.converter.ConverterFactory;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.settings.ReportConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataDispatcher {

    public final static String TAG = "DataDispatcher";

    /**
     * A single process worker shared by every dispatcher. Each DataProcessor receives it as its
     * processWorker.
     */
    public final static Worker processWorker = WorkerFactory.createProcessWorker();

    /**
     * trimIfOverLimit compares the sum of each processor's immediate-level getEventCount against
     * this constant.
     */
    public static final int CACHE_LIMIT = 3 * 1024 * 1024; // 3M

    /**
     * Keyed by the appId the caller passes in. This can differ from the processor's own appId,
     * which it takes from getAppId().
     */
    public Map<String, DataProcessor> processors = new ConcurrentHashMap<>(8);

    public AppIdentifierInfo appInfo;

    /**
     * Built once in the constructor and passed to every processor created here, so all appIds
     * under one dispatcher share one adapter, converter and storage worker.
     */
    public EventAdapter eventAdapter;

    public Converter converter;

    public Worker storageWorker;

    public int eventType;

    public int cacheLimit = CACHE_LIMIT;

    /**
     * Caller-side lookups keyed by appId. Config and traffic stats are read once, when the
     * processor is built; the failure hooks and getCallback are called on every result.
     */
    public interface ProcessorAccess {

        TrafficStats getTrafficStats(String appId);

        void onRetryUploadFailed(final String appId);

        void onImmediateUploadFailed(final String appId);

        void onConfigOutdated(String appId);

        ReportConfig getConfig(String appId);

        CallbackDispatcher getCallback(String appId);
    }

    /**
     * eventType selects the adapter, converter and storage worker, and becomes the eventType of
     * every processor built here.
     */
    public DataDispatcher(Context context, AppIdentifierInfo appInfo, int eventType) {
        this.appInfo = appInfo;
        eventAdapter = new EventAdapterImpl(context, appInfo, eventType);
        converter = ConverterFactory.create(1, eventType);
        storageWorker = WorkerFactory.createStorageWorker(eventType);
        this.eventType = eventType;
    }

    /**
     * Called from each processor's result callback with the enclosing dispatcher, so a result from
     * one appId can trim the caches of all appIds.
     */
    public static void trimCaches(DataDispatcher dispatcher) {
        dispatcher.trimIfOverLimit();
    }

    /**
     * Releases memory everywhere or nowhere: if any total reaches the limit, every processor is
     * trimmed. For example, 2,000,000 plus 1,145,728 equals 3,145,728, which is exactly
     * CACHE_LIMIT, so both processors release because the test is >=.
     */
    private void trimIfOverLimit() {
        int total = 0;
        for (DataProcessor processor : processors.values()) {
            total += processor.getEventCount(Event.ORIGIN_TYPE_IMMEDIATE);
        }
        if (total >= CACHE_LIMIT) {
            for (DataProcessor processor : processors.values()) {
                processor.releaseMemory();
            }
        }
    }

    /**
     * The get and putIfAbsent pair can build two processors when two threads race. Only the first
     * one stored is kept and the other is discarded. The callback captures the appId and access
     * from the call that built the stored processor.
     */
    private DataProcessor getOrCreateProcessor(String appId, ProcessorAccess access) {
        DataProcessor processor = processors.get(appId);
        if (processor == null) {
            CallbackDispatcher callback = new CallbackDispatcher() {
                @Override
                public void dispatchResult(ReportMessage message) {
                    int code = message.getCode();
                    // Only the listed codes trigger an extra action. No case falls through, and
                    // any other code goes straight to forwarding.
                    switch (code) {
                        case 2000:
                            trimCaches(DataDispatcher.this);
                            break;
                        case 213:
                            access.onImmediateUploadFailed(appId);
                            break;
                        case 400:
                            access.onConfigOutdated(appId);
                            break;
                        case 212:
                            access.onRetryUploadFailed(appId);
                            break;
                    }
                    // Runs after the switch for every code, so the appId's own callback sees every
                    // message, including those that caused a trim or a failure hook.
                    CallbackDispatcher cb = access.getCallback(appId);
                    cb.dispatchResult(message);
                }
            };
            // The shared process worker becomes the processor's processWorker, and this
            // dispatcher's storage worker becomes its storageWorker.
            processor = new DataProcessor(
                    appInfo,
                    processWorker,
                    access.getConfig(appId),
                    eventAdapter,
                    converter,
                    access.getTrafficStats(appId),
                    eventType,
                    callback,
                    storageWorker);
            // Returns the processor another thread stored first, which keeps one processor per
            // appId.
            DataProcessor existing = processors.putIfAbsent(appId, processor);
            if (existing != null) {
                processor = existing;
            }
        }
        return processor;
    }

    /**
     * Only processors that already exist are flushed. Appids never used stay absent.
     */
    public void flushAll() {
        for (DataProcessor processor : processors.values()) {
            processor.flushAllCache();
        }
    }

    /**
     * Creates the processor on first use. The result is false when events is null or empty, and
     * otherwise true once the processing chain has started.
     */
    public boolean processEvents(final String appId, ProcessorAccess access, final List<Event> events) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        return processor.processEvents(events);
    }

    public boolean manualReport(final String appId, ProcessorAccess access) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        return processor.manualReport();
    }

    public void retryImmeUpload(final String appId, ProcessorAccess access) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        processor.retryImmeUpload();
    }

    /**
     * Does not create a processor, so an unknown appId is a no-op.
     */
    public void flush(final String appId) {
        DataProcessor processor = processors.get(appId);
        if (processor != null) {
            processor.flushPending();
        }
    }

    public void queryPierceParams(String appId, ProcessorAccess access, final PierceParamsCallback listener) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        processor.queryPierceParams(listener);
    }

    public void queryTraceId(String appId, ProcessorAccess access, TraceIdCallback listener) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        processor.queryTraceId(listener);
    }

    public void deleteCache(String appId, ProcessorAccess access, String tag) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        processor.deleteCache(tag);
    }

    public void putIdentifier(String appId, ProcessorAccess access, String key, String identifier) {
        DataProcessor processor = getOrCreateProcessor(appId, access);
        processor.putIdentifier(key, identifier);
    }

    /**
     * Returns false when no processor exists yet for the appId or it has no cache assist.
     * Otherwise it reports that listener's isAvailable.
     */
    public boolean isReportAvailable(String appId) {
        DataProcessor processor = processors.get(appId);
        if (processor != null) {
            CacheAssistListener listener = processor.getCacheAssist();
            if (listener != null) {
                return listener.isAvailable();
            }
        }
        return false;
    }
}
