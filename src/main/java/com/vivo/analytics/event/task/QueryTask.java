package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.core.utils.CommonUtils;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides whether a delayed upload may start, polls up to 50 cached events, and hands them on for
 * sending.
 */
public class QueryTask extends TaskBase<Integer, EventSegment> {
    public QueryTask(ObjectPool<TaskBase<Integer, EventSegment>> pool) {
        super(pool, "v-query", "QueryTask");
    }

    private void reportNullData(String appId, int eventType) {
        reportError(appId, eventType, "null data: " + appId + "," + eventType, 210);
    }

    private void reportError(String appId, int eventType, String msg, int errorCode) {
        super.log(msg);
        this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(appId, errorCode, this.action, msg));
    }

    @Override
    public EventSegment apply(Integer limit) {
        int eventType = this.context.getType();
        String logTag = getLogTag();
        // Counter 11 counts delay sends. At THREAD_POOL_SIZE it resets to 0, and the query goes on
        // unless delay uploads are still counted or this call is a continuation.
        AtomicInteger concurrentSendCounter = this.context.getCounter(11);
        int concurrentSendCount = concurrentSendCounter.get();
        if (concurrentSendCount >= CommonUtils.THREAD_POOL_SIZE) {
            concurrentSendCounter.set(0);
            // still blocked while delay uploads are in flight or this is a continuation
            boolean blocked = this.context.getDelayCounter().get() != 0 || "uploadDelayContinue".equals(this.action);
            if (Logger.debugEnabled) {
                Logger.info(this.tag, logTag + "no delay connection can use,  appId: " + this.appId + ", eventType: " + eventType + " , action" + this.action + ", still sending delay count : " + this.context.getDelayCounter().get() + (blocked ? " can not send " : ""));
            }
            if (blocked) {
                log("no delay connection can use");
                return null;
            }
        }
        if (Logger.debugEnabled) {
            Logger.debug(this.tag, logTag + "apply upSize:" + 50 + ", appId: " + this.appId + ", eventType: " + eventType);
        }
        int netType = NetUtils.getNetWorkType(this.environment.getContext()).type;
        // The first matching block wins: invalid identifier 404, report disabled 406, net type
        // 401, traffic limit 407. Each of these returns null.
        if (this.environment.getValidator().isInvalid(this.context.getConfig().getIdentifier(), this.context.getConfig().getSecondaryIdentifier())) {
            reportError(this.appId, eventType, "intercept upload data for invalid identifier: ", 404);
        } else if (this.context.getConfig().isReportDisabled()) {
            String msg = StringUtils.newBuilder("intercept upload data for disable report: ").append(this.appId).append(",").append(eventType).toString();
            log(msg);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 406, this.action, msg));
        } else if (this.context.getConfig().isNetTypeBlocked(netType) || this.context.getConfig().isNetTypeRestricted(netType)) {
            String msg2 = "limit by netType:" + netType + "," + this.appId + "," + eventType;
            log(msg2);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 401, this.action, msg2));
        } else if (this.context.getTrafficLimiter().check(0, this.context.getConfig(), netType)) {
            String msg3 = "upload failed for traffic status limit !";
            log(msg3);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 407, this.action, msg3));
        } else {
            // The next chain is submitted with 50 before any polling, whether or not data exists.
            TaskChain task = this.taskFactory.createChain(this.context, this.callback, this.action);
            task.setInput(Integer.valueOf(50));
            task.submit();
            int count = this.context.getStorage().getCachedCount(this.appId);
            // No cached events: 210 is reported and null is returned.
            if (count <= 0) {
                reportNullData(this.appId, eventType);
                return null;
            }
            EventSegment es = this.context.getStorage().pollSegment(this.appId, 50, logTag);
            // An empty segment is reported, but the segment itself is still returned.
            if (es == null || es.events == null || es.events.isEmpty()) {
                reportNullData(this.appId, eventType);
                return es;
            } else if (this.context.getUploadHandler().isMergePending(es.events) || this.context.getUploadHandler().isRetryPending(es.events)) {
                log(" delayUpload interrupt for imm merge or retry task");
                this.context.getStorage().restoreSegment(this.appId, es);
                if (Logger.debugEnabled) {
                    Logger.info(this.tag, logTag + " appId: " + this.appId + ", eventType: " + eventType + " delayUpload interrupt for imm merge or retry task");
                }
                return es;
            } else {
                if (es.task != null) {
                    this.context.getUploadHandler().markInFlight(es.task.getTag(), es.events);
                }
                // Both counters rise only when a segment is actually sent.
                int sendingCount = this.context.getDelayCounter().incrementAndGet();
                concurrentSendCounter.getAndIncrement();
                // 120 cached and 50 polled leaves 70, which dispatches 1001 with
                // uploadDelayContinue. That action is the one the pool-size check above treats as
                // blocked.
                int remainder = count - es.events.size();
                if (Logger.debugEnabled) {
                    Logger.info(this.tag, logTag + "query appId: " + this.appId + ", eventType: " + eventType + " add delay connection: " + concurrentSendCounter.get() + " , " + sendingCount + " is sending, events:" + es.events.size() + ", remainder:" + remainder);
                }
                // 1004 carries the segment itself to the dispatcher.
                ReportMessage report = ReportMessage.obtain().withMessage(this.appId, 1004, "");
                report.setSegment(es);
                this.dispatcher.dispatchResult(report);
                if (remainder > 0) {
                    this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 1001, "uploadDelayContinue", ""));
                }
                return es;
            }
        }
        return null;
    }
}
