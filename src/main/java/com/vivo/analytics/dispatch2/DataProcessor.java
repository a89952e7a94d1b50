/*
 * Buffers and uploads analytics events for one appId and event type by starting TaskChains whose
 * steps run on processWorker, storageWorker or the default worker. processEvents runs the check,
 * init and filter steps, and its callback either starts an immediate upload or schedules
 * delayed-report and flush messages on ProcessorHandler, which runs on the app's dispatch looper.
 * Delayed reporting goes through queryDelay: it queries stored delay events, posts a randomly
 * delayed upload for the segment returned, and a successful upload schedules the next query. Tasks
 * reach the three EventCaches, the counters and the trace stash through the TaskScheduler getters,
 * and every chain callback forwards its messages to the callback given at construction.
 */
package com.vivo.analytics.dispatch2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.internal.handler.BaseHandler;
import com.vivo.analytics.a.cache.CacheAssistListener;
import com.vivo.analytics.a.cache.EventAdapter;
import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.a.executor.Worker;
import com.vivo.analytics.a.executor.WorkerFactory;
import com.vivo.analytics.internal.report.model.ReportMessage;
import com.vivo.analytics.a.trace.TraceStash;
import com.vivo.analytics.a.trace.TraceStashApi;
import com.vivo.analytics.internal.dispatch.trace.TraceStashLite;
import com.vivo.analytics.callback.CallbackDispatcher;
import com.vivo.analytics.converter.Converter;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.utils.CommonUtils;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.event.task.TaskChain;
import com.vivo.analytics.base.event.task.TaskPools;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.warn2.DataWarnFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataProcessor implements TaskScheduler {

    /**
     * Delay, in milliseconds, before a MSG_FLUSH sent after a save result is handled.
     */
    public final static int FLUSH_DELAY_MS = 500;

    /**
     * ProcessorHandler also handles a literal type 2 for delayed reports, so these values must
     * stay distinct from 2 and from each other.
     */
    public final static int MSG_FLUSH = 3;

    public final static int MSG_DELAY_UPLOAD = 4;

    public final static int TYPE_IMMEDIATE = 1;
    public final static int TYPE_DELAY = 2;

    public final AppIdentifierInfo appInfo;

    /**
     * Taken from appConfig.getAppId(), so it may differ from the key the dispatcher stores this
     * processor under.
     */
    public final String appId;

    public final EventAdapter eventAdapter;

    public final Converter converter;

    /**
     * Bound to the dispatch looper, so handleMessage and the delayed upload Runnables run on that
     * looper's thread.
     */
    public Handler handler;

    public final TrafficStats trafficStats;

    public final TaskPools taskPools;

    public final Worker storageWorker;

    public final Worker processWorker;

    public final ReportConfig appConfig;

    public final String logTag;

    /**
     * Starts at THREAD_POOL_SIZE, while delayCounter starts at 0. Both are handed to tasks through
     * getCounter.
     */
    public AtomicInteger immeCounter = new AtomicInteger(CommonUtils.THREAD_POOL_SIZE);

    public AtomicInteger delayCounter = new AtomicInteger(0);

    // 延迟事件发送的连接数
    public AtomicInteger delaySendingCount = new AtomicInteger(0);

    public CallbackDispatcher callback;

    public final CacheAssistListener cacheAssist;

    /**
     * Incremented before each use, so the first chain id is 1. queryDelay treats any id <= 0 as a
     * request for a fresh one.
     */
    public final AtomicInteger chainIdSeq = new AtomicInteger(0);

    public final AtomicInteger eventSeq = new AtomicInteger(0);

    public TraceStashApi traceStash;

    public EventCache<Event> delayCache;

    /**
     * Each cache is named from the event type plus a suffix. getEventQueue selects among them.
     */
    public EventCache<Event> immeCache;

    public EventCache<Event> whiteCache;

    public int eventType;

    /**
     * processWorker runs the first step of most chains and the query* lookups.
     */
    public DataProcessor(AppIdentifierInfo appInfo,
                         Worker processWorker,
                         ReportConfig appConfig,
                         EventAdapter eventAdapter,
                         Converter converter,
                         TrafficStats trafficStats,
                         int eventType,
                         CallbackDispatcher callback,
                         Worker storageWorker) {
        this.appInfo = appInfo;
        this.eventAdapter = eventAdapter;
        this.converter = converter;
        this.trafficStats = trafficStats;
        this.processWorker = processWorker;
        this.appConfig = appConfig;
        this.appId = appConfig.getAppId();
        this.eventType = eventType;
        this.taskPools = appInfo.getTaskPools();
        this.handler = new ProcessorHandler(appInfo.getDispatchLooper());
        this.callback = callback;
        this.immeCache = new EventCache<>(appId, CommonUtils.eventTypeToString(eventType) + "-imme");
        this.delayCache = new EventCache<>(appId, CommonUtils.eventTypeToString(eventType) + "-delay");
        this.whiteCache = new EventCache<>(appId, CommonUtils.eventTypeToString(eventType) + "-white");
        this.storageWorker = storageWorker;
        this.cacheAssist = new CacheAssistListener(this.appConfig);
        // Only EVENT_TYPE_TRACE gets a full TraceStash. The query* and cache methods work on
        // whichever stash is chosen here.
        this.traceStash = eventType == Event.EVENT_TYPE_TRACE ? new TraceStash() : new TraceStashLite();
        this.logTag = StringUtils
                .newBuilder("DataProcessor-")
                .append(TaskChain.toTypeTag(this))
                .append("-")
                .append(appId)
                .toString();
    }

    /**
     * Pops immediate events on processWorker, merges and stores them on storageWorker, and uploads
     * on the default worker. On a success code the callback starts the same chain again with
     * cache=true, so uploading repeats batch by batch. For example, code 204 restarts the chain,
     * while 500 ends the loop.
     */
    private void uploadImmeEvents(boolean cache, int chainId) {
        CallbackDispatcher callback = new CallbackDispatcher() {
            @Override
            public void dispatchResult(ReportMessage message) {
                final int code = message.getCode();
                // Accepts codes 200 through 209 inclusive.
                if (200 == code || (code >= 201 && code <= 209)) {
                    uploadImmeEvents(true, chainId);
                }
                DataProcessor.this.callback.dispatchResult(message);
            }
        };
        TaskChain
                .obtain(appInfo, this, createDataWarn(), callback)
                .setTag("immeUpload_" + chainId)
                .link(taskPools.obtainImmEventPopTask(cache), processWorker)
                .link(taskPools.obtainImmMergeTask(), storageWorker)
                .link(taskPools.obtainImmUploadTask(), WorkerFactory.getDefaultWorker(), true)
                .link(taskPools.obtainImmResultHandleTask(), storageWorker, true)
                .link(taskPools.obtainStorageTask(false), storageWorker, true)
                .setPayload("")
                .start();
    }

    /**
     * The upload is not started at once but posted to the handler after a random delay. A 200
     * result then schedules MSG_DELAY_UPLOAD after getDelayMillis, unless one is already pending,
     * which keeps the query and upload cycle going.
     */
    private void uploadDelayEvents(final String action, final int chainId, EventSegment segment) {
        CallbackDispatcher callback = new CallbackDispatcher() {
            @Override
            public void dispatchResult(ReportMessage message) {
                if (message.getCode() == 200) {
                    if (!handler.hasMessages(MSG_DELAY_UPLOAD)) {
                        Message flushMsg = handler.obtainMessage(MSG_DELAY_UPLOAD, chainId);
                        handler.sendMessageDelayed(flushMsg, appConfig.getDelayMillis());
                    }
                }
                DataProcessor.this.callback.dispatchResult(message);
            }
        };
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                TaskChain
                        .obtain(appInfo, DataProcessor.this, createDataWarn(), callback)
                        .setTag(StringUtils.newBuilder("uploadDelay_").append(chainId).toString())
                        .link(taskPools.obtainDelayUploadTask(action), WorkerFactory.getDefaultWorker(), true)
                        .link(taskPools.obtainUpdateStorageTask(action), storageWorker, true)
                        .setPayload(segment)
                        .start();
            }
        };
        // Uses the largest random delay among the segment's events. When that is 0 or negative,
        // for example for a segment with no random delay set, it falls back to the config default.
        long postDelay = EventUtils.getMaxRandomDelayForEvents(segment.entities, appConfig);
        if (postDelay <= 0) {
            postDelay = appConfig.getDefaultRandomDelay();
        }
        if (Logger.debugEnabled) {
            Logger.info(logTag, "post uploadDelayEvents after random:" + postDelay);
        }
        handler.postDelayed(uploadTask, postDelay);
    }

    @Override
    public TraceStashApi getTraceProvider() {
        return traceStash;
    }

    @Override
    public EventCache<Event> getEventQueue(int level, boolean whitelist) {
        // The whitelist flag wins regardless of level. Any level other than immediate maps to
        // delayCache.
        return whitelist ? whiteCache : level == Event.ORIGIN_TYPE_IMMEDIATE ? immeCache : delayCache;
    }

    @Override
    public AtomicInteger getCounter(int level) {
        if (level == Event.ORIGIN_TYPE_IMMEDIATE) {
            return immeCounter;
        }
        if (level == Event.ORIGIN_TYPE_DELAY) {
            return delayCounter;
        }
        // Unknown levels share the immediate counter.
        return immeCounter;
    }

    @Override
    public AtomicInteger getDelaySendingCount() {
        return delaySendingCount;
    }

    /**
     * The action is ignored. Any pending MSG_DELAY_UPLOAD is dropped so that the query runs now
     * instead of later; the handler then calls queryDelayByAction("uploadDelaySchedule").
     */
    @Override
    public void scheduleUploadDelay(final String action) {
        if (handler.hasMessages(MSG_DELAY_UPLOAD)) {
            handler.removeMessages(MSG_DELAY_UPLOAD);
        }
        handler.sendEmptyMessage(MSG_DELAY_UPLOAD);
    }

    @Override
    public ReportConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public EventAdapter getEventAdapter() {
        return eventAdapter;
    }

    @Override
    public Converter getConverter() {
        return converter;
    }

    @Override
    public CacheAssistListener getCacheAssist() {
        return cacheAssist;
    }

    @Override
    public Worker getProcessWorker() {
        return processWorker;
    }

    @Override
    public TrafficStats getTrafficStats() {
        return trafficStats;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    /**
     * A new lookup on each call, following the current SPL setting.
     */
    @Override
    public DataWarnFactory.DataWarn getDataWarn() {
        return createDataWarn();
    }

    /**
     * Returns the no-op warn when SPL is disabled. Otherwise appInfo supplies one, and the flag it
     * receives is always true here.
     */
    private DataWarnFactory.DataWarn createDataWarn() {
        if (!appConfig.isSplEnabled()) {
            return DataWarnFactory.getNoOp();
        }
        return appInfo.getDataWarn(appId, eventType, appConfig.isSplEnabled());
    }

    /**
     * Returns true only when a query chain was started, not when an upload succeeds. It returns
     * false if no identifiers are set or if delayed sending is still in progress.
     */
    private boolean queryDelay(final String action, int chainId) {
        if (!appInfo.hasAnyIdentifiers()) {
            if (Logger.debugEnabled) {
                Logger.warn(logTag, StringUtils.newBuilder("queryDelay() failed!!! has not setIdentifiers() or setOverseaIdentifiers(), eventType: ").append(eventType)
                        .append(", appId: ").append(appId).append(", chainId: ").append(chainId)
                        .toString());
            }
            return false;
        }
        // A value of -1 from queryDelayByAction, or 0 from a handler message without an Integer,
        // gets the next sequence id.
        if (chainId <= 0) {
            chainId = chainIdSeq.incrementAndGet();
        }
        final int chainId2 = chainId;
        int curCount = delayCounter.get();
        int curSendDelay = delaySendingCount.get();
        // Prevents overlapping delay queries. Only the continuation path, which this same chain
        // triggers, may run while a send is active.
        if (curSendDelay != 0 && !"uploadDelayContinue".equals(action)) {
            if (Logger.debugEnabled) {
                Logger.info(logTag, StringUtils.newBuilderOf("queryDelay , action : ", action, ", appId ").append(appId)
                        .append(", chainId: ").append(chainId2)
                        .append(" , eventType :  ").append(eventType)
                        .append(" ,this action ignore , still has delay sending count :").append(curSendDelay)
                        .toString());
            }
            return false;
        }
        if (Logger.debugEnabled) {
            Logger.info(logTag, StringUtils.newBuilderOf("queryDelay , action : ", action, ", appId ").append(appId)
                    .append(", chainId: ").append(chainId2)
                    .append(" , eventType :  ").append(eventType)
                    .append(" current has delay connection : ").append(curCount).toString());
        }
        CallbackDispatcher callback = new CallbackDispatcher() {
            @Override
            public void dispatchResult(ReportMessage message) {
                // With code 1001, a continuation result queries again under the same chainId and
                // bypasses the sending gate. A 1004 result carrying an EventSegment hands that
                // segment to uploadDelayEvents. All messages are forwarded in either case.
                if ("uploadDelayContinue".equals(message.getTag()) && message.getCode() == 1001) {
                    queryDelay("uploadDelayContinue", chainId2);
                } else if (message.getCode() == 1004) {
                    if (message.getPayload() instanceof EventSegment) {
                        EventSegment segment = (EventSegment) message.getPayload();
                        uploadDelayEvents(action, chainId2, segment);
                    }
                }
                DataProcessor.this.callback.dispatchResult(message);
            }
        };
        // Pops delay events on processWorker, then stores and queries on storageWorker. The upload
        // size from the config is the chain's payload.
        TaskChain
                .obtain(appInfo, DataProcessor.this, createDataWarn(), callback)
                .setTag("queryDelay_" + chainId2)
                .link(taskPools.obtainDelayEventPopTask(), processWorker)
                .link(taskPools.obtainStorageTask(false), storageWorker, true)
                .link(taskPools.obtainQueryTask(action), storageWorker, true)
                .setPayload(appConfig.getUploadSize())
                .start();
        return true;
    }

    public boolean queryDelayByAction(String action) {
        return queryDelay(action, -1);
    }

    /**
     * Each call uses a fresh chain id.
     */
    private void flushNext() {
        flushCacheOf(chainIdSeq.incrementAndGet());
    }

    /**
     * LimitReportCallback answers a "limitReport" result by querying delay events under this same chainId.
     */
    private void flushCacheOf(int chainId) {
        // The chain's pop step gets false and its storage step true, the reverse of flushAllCache.
        CallbackDispatcher dispatcher = new LimitReportCallback().setChainId(chainId);
        TaskChain
                .obtain(appInfo, this, createDataWarn(), dispatcher)
                .setTag("flushCache_" + chainId)
                .link(taskPools.obtainPopAllCacheTask(false), processWorker)
                .link(taskPools.obtainStorageTask(true), storageWorker, true)
                .setPayload("")
                .start();
    }

    /**
     * Cancelling the queued MSG_FLUSH first prevents a second flush shortly after this one.
     */
    public void flushPending() {
        if (handler.hasMessages(MSG_FLUSH)) {
            handler.removeMessages(MSG_FLUSH);
        }
        flushNext();
    }

    /**
     * Polls one segment each from the immediate and whitelist caches and sends them together to
     * storage. For example, 3 immediate and 2 whitelist events give one list of 5. The delay cache
     * is untouched, and nothing starts if both polls are null or empty.
     */
    public void releaseMemory() {
        int size = 0;
        List<Event> eventsImme = immeCache.pollSegment();
        if (eventsImme != null) {
            size += eventsImme.size();
        }
        List<Event> eventsWh = whiteCache.pollSegment();
        if (eventsWh != null) {
            size += eventsWh.size();
        }
        if (size <= 0) {
            return;
        }
        List<Event> events = new ArrayList<>(size);
        if (eventsImme != null) {
            events.addAll(eventsImme);
        }
        if (eventsWh != null) {
            events.addAll(eventsWh);
        }
        int chainId = chainIdSeq.incrementAndGet();
        CallbackDispatcher dispatcher = new LimitReportCallback().setChainId(chainId);
        TaskChain
                .obtain(appInfo, this, createDataWarn(), dispatcher)
                .setTag("releaseMem_" + chainId)
                .link(taskPools.obtainStorageTask(true), storageWorker, true)
                .setPayload(events)
                .start();
    }

    @Override
    public int getEventCount(int level) {
        switch (level) {
            case Event.ORIGIN_TYPE_IMMEDIATE:
                return immeCache.getMemorySize() + whiteCache.getMemorySize();
            case Event.ORIGIN_TYPE_DELAY:
                return delayCache.getMemorySize();
        }
        return 0;
    }

    /**
     * Results go straight to the processor callback, so a "limitReport" tag does not lead to a
     * delay query here.
     */
    public void flushAllCache() {
        TaskChain
                .obtain(appInfo, this, createDataWarn(), callback)
                .setTag(StringUtils.newBuilder("flushAllCache_").append(chainIdSeq.incrementAndGet()).toString())
                .link(taskPools.obtainPopAllCacheTask(true), processWorker)
                .link(taskPools.obtainStorageTask(false), storageWorker, true)
                .setPayload("")
                .start();
    }

    /**
     * Null or empty input returns false and starts nothing. A code of 2000 uploads immediately
     * when the network is available, and otherwise schedules a flush after FLUSH_DELAY_MS. A code
     * of 1000 schedules a delayed report and a flush. Other codes are only forwarded.
     */
    public boolean processEvents(final List<Event> events) {
        if (events == null || events.size() == 0) {
            return false;
        }
        int chainId = chainIdSeq.incrementAndGet();
        if (Logger.debugEnabled) {
            Logger.debug(logTag, StringUtils.newBuilder("processEvent appId ").append(appId).append(", chainId: ").append(chainId).append(", events:").append(EventUtils.describeEvents(events)).toString());
        }
        CallbackDispatcher dispatcher = new CallbackDispatcher() {
            @Override
            public void dispatchResult(ReportMessage message) {
                if (2000 == message.getCode()) {
                    if (NetworkUtils.isNetworkAvailable(appConfig.getNoNetReport())) {
                        uploadImmeEvents(false, chainId);
                    } else {
                        if (Logger.debugEnabled) {
                            Logger.debug(logTag, "onCbSaveImmeCache, network report is unavailable");
                        }
                        // At most one flush is pending, so saves within the same 500 ms share it.
                        if (!handler.hasMessages(MSG_FLUSH)) {
                            Message msg = handler.obtainMessage(MSG_FLUSH, chainId);
                            handler.sendMessageDelayed(msg, FLUSH_DELAY_MS);
                        }
                    }
                } else if (1000 == message.getCode()) {
                    StringBuilder sb = new StringBuilder("onCbSaveDelayCache. ");
                    // message 2: delayed report
                    if (!handler.hasMessages(2)) {
                        Message msg = handler.obtainMessage(2, chainId);
                        long delay = appConfig.getDelayMillis();
                        handler.sendMessageDelayed(msg, delay);
                        sb.append(" Send report message delay:").append(delay);
                    } else {
                        sb.append(" Has pending report delay message, do NOT resend!");
                    }
                    if (!handler.hasMessages(MSG_FLUSH)) {
                        Message msg = handler.obtainMessage(MSG_FLUSH, chainId);
                        handler.sendMessageDelayed(msg, FLUSH_DELAY_MS);
                        sb.append(" Send flush message delay:").append(FLUSH_DELAY_MS);
                    }
                    if (Logger.debugEnabled) {
                        Logger.debug(logTag, sb.toString());
                    }
                }
                callback.dispatchResult(message);
            }
        };
        TaskChain
                .obtain(appInfo, this, createDataWarn(), dispatcher)
                .setTag("procEvent_" + chainId)
                .link(taskPools.obtainForbidCheckTask(), processWorker)
                .link(taskPools.obtainEventInitTask(), processWorker)
                .link(taskPools.obtainFilterTask(), processWorker)
                .setPayload(events)
                .start();
        return true;
    }

    /**
     * Returns queryDelay's result, so false means that no query was started.
     */
    public boolean manualReport() {
        return queryDelayByAction("manualReport");
    }

    /**
     * Unlike the other chains, this one starts on storageWorker rather than processWorker.
     */
    public void retryImmeUpload() {
        // Results go straight to the processor callback with no follow-up chain.
        TaskChain
                .obtain(appInfo, this, createDataWarn(), callback)
                .setTag(StringUtils.newBuilder("retry-immeUp_").append(chainIdSeq.incrementAndGet()).toString())
                .link(taskPools.obtainImmRetryTask(), storageWorker)
                .link(taskPools.obtainImmRetryUploadTask(), WorkerFactory.getDefaultWorker(), true)
                .link(taskPools.obtainImmRetryResultHandleTask(), storageWorker, true)
                .setPayload("")
                .start();
    }

    /**
     * Each handled type returns true and every other type returns false. All work starts on the
     * dispatch looper.
     */
    public class ProcessorHandler extends BaseHandler<Object> {

        public ProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public String getThreadName() {
            return "ProcessorHandler";
        }

        @Override
        public boolean handleMessage(int type, Object msg) {
            switch (type) {
                // delayed report
                case 2: {
                    // With shared reporting on, the report is delegated to EventCenter instead of
                    // being queried here.
                    if (appConfig.isSharedReport()) {
                        if (Logger.debugEnabled) {
                            Logger.debug(logTag, "delay report, manualReport from cross report");
                        }
                        EventCenter.getInstance().dispatchManualReport(appId);
                    } else {
                        int chainId = 0;
                        // A payload that is not an Integer leaves 0, so queryDelay assigns a new
                        // chain id.
                        if (msg instanceof Integer) {
                            chainId = (int) msg;
                        }
                        queryDelay("delayReport", chainId);
                    }
                }
                return true;
                case MSG_FLUSH: {
                    int chainId = 0;
                    if (msg instanceof Integer) {
                        chainId = (int) msg;
                    }
                    // The chain id goes to flushCacheOf unchanged, so a payload that is not an
                    // Integer gives the tag "flushCache_0".
                    flushCacheOf(chainId);
                }
                return true;
                case MSG_DELAY_UPLOAD: {
                    queryDelayByAction("uploadDelaySchedule");
                }
                return true;
                default:
                    return false;
            }
        }
    }

    /**
     * chainId defaults to 0. If it is never set, queryDelay assigns a fresh id.
     */
    public class LimitReportCallback extends CallbackDispatcher {

        public int chainId = 0;

        public LimitReportCallback setChainId(int chainId) {
            this.chainId = chainId;
            return this;
        }

        @Override
        public void dispatchResult(ReportMessage message) {
            String tag = message.getTag();
            // Only this tag triggers a delay query, and the tag itself becomes the action.
            if ("limitReport".equals(tag)) {
                if (appConfig.isSharedReport()) {
                    if (Logger.debugEnabled) {
                        Logger.debug(logTag, "limitReport, manualReport from cross report");
                    }
                    EventCenter.getInstance().dispatchManualReport(appId);
                } else {
                    queryDelay(tag, chainId);
                }
            }
            // Every message reaches the processor callback, whether or not a query was started.
            callback.dispatchResult(message);
        }
    }

    /**
     * Runs on processWorker. A null listener still performs the lookup and drops the result.
     */
    public void queryPierceParams(final PierceParamsCallback listener) {
        processWorker.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = traceStash.getCommitPierceParams();
                if (listener != null) {
                    listener.onPierceParams(params);
                }
            }
        });
    }

    /**
     * Runs on processWorker, and a null listener drops the result.
     */
    public void queryTraceId(final TraceIdCallback listener) {
        processWorker.execute(new Runnable() {
            @Override
            public void run() {
                String traceId = traceStash.getTraceId(true);
                if (listener != null) {
                    listener.onTraceId(traceId);
                }
            }
        });
    }

    /**
     * Asynchronous: the method returns before the trace entry is removed.
     */
    public void deleteCache(final String tag) {
        processWorker.execute(new Runnable() {
            @Override
            public void run() {
                traceStash.removeTraceByKey(tag);
            }
        });
    }

    /**
     * Asynchronous: both arguments reach cacheTraceEvent in the order they were received, and the
     * method returns before the stash is updated.
     */
    public void putIdentifier(final String value, final String key) {
        processWorker.execute(new Runnable() {
            @Override
            public void run() {
                traceStash.cacheTraceEvent(value, key);
            }
        });
    }
}
