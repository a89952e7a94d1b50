/*
 * Picks the next segment of stored events for a delayed upload. It first checks the shared
 * delay-connection counter. It then refuses the upload for invalid identifiers, disabled
 * reporting, a blocked or restricted network type, or exceeded traffic; each refusal interrupts
 * the chain and dispatches a code. Otherwise it prepares the table and queries up to 50 events. If
 * the cache assist still has merge or retry work on them, they are given back; if not, they are
 * marked in flight, both sending counters rise and the segment is dispatched, with a continue
 * action when rows remain.
 */
package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.CommonUtils;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class QueryTask extends Task<Integer, EventSegment> {
    public QueryTask(ObjectPool<Task<Integer, EventSegment>> pool) {
        super(pool, "v-query", "QueryTask");
    }

    private void reportNullData(String appId, int eventType) {
        reportError(appId, eventType, "null data: " + appId + "," + eventType, 210);
    }

    /**
     * Interrupts the chain and reports the failure as an action message carrying this task's tag.
     */
    private void reportError(String appId, int eventType, String msg, int errorCode) {
        super.interrupt(msg);
        this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(appId, errorCode, this.tag, msg));
    }

    @Override
    public EventSegment process(Integer limit) {
        int eventType = this.scheduler.getEventType();
        String logTag = getLogPrefix();
        AtomicInteger concurrentSendCounter = this.scheduler.getCounter(Event.ORIGIN_TYPE_DELAY);
        int concurrentSendCount = concurrentSendCounter.get();
        // When the counter reaches the pool size it is reset to 0. The query then goes on only if
        // no delay upload is still sending and this is not a continuation. Example: with size 3
        // and counter 3, the counter becomes 0, and with 2 uploads still sending the task stops.
        if (concurrentSendCount >= CommonUtils.THREAD_POOL_SIZE) {
            concurrentSendCounter.set(0);
            // still blocked while delay uploads are in flight or this is a continuation
            boolean blocked = this.scheduler.getDelaySendingCount().get() != 0 || "uploadDelayContinue".equals(this.tag);
            if (Logger.debugEnabled) {
                Logger.info(this.logTag, logTag + "no delay connection can use,  appId: " + this.appId + ", eventType: " + eventType + " , action" + this.tag + ", still sending delay count : " + this.scheduler.getDelaySendingCount().get() + (blocked ? " can not send " : ""));
            }
            if (blocked) {
                interrupt("no delay connection can use");
                return null;
            }
        }
        if (Logger.debugEnabled) {
            Logger.debug(this.logTag, logTag + "apply upSize:" + 50 + ", appId: " + this.appId + ", eventType: " + eventType);
        }
        int netType = NetUtils.getNetWorkType(this.appInfo.getContext()).type;
        // The checks run in this order and the first match wins: identifier 404, report disabled
        // 406, network type 401, traffic 407.
        if (this.appInfo.getIdentifierRegistry().isIdentifierInvalid(this.scheduler.getAppConfig().getOwnerIdentifiers(), this.scheduler.getAppConfig().isDefaultIdentifiersEnable())) {
            reportError(this.appId, eventType, "intercept upload data for invalid identifier: ", 404);
        } else if (this.scheduler.getAppConfig().isReportDisabled()) {
            String msg = StringUtils.newBuilder("intercept upload data for disable report: ").append(this.appId).append(",").append(eventType).toString();
            interrupt(msg);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 406, this.tag, msg));
        } else if (this.scheduler.getAppConfig().isNetTypeBlocked(netType) || this.scheduler.getAppConfig().isNetTypeRestricted(netType)) {
            String msg = "limit by netType:" + netType + "," + this.appId + "," + eventType;
            interrupt(msg);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 401, this.tag, msg));
        } else if (this.scheduler.getTrafficStats().isOverLimit(0, this.scheduler.getAppConfig(), netType)) {
            String msg = "upload failed for traffic status limit !";
            interrupt(msg);
            this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 407, this.tag, msg));
        } else {
            // The table is prepared inline before any polling, whether or not data exists.
            DbInitTask task = this.pools.obtainDbInitTask(this.scheduler, this.chain, this.tag);
            task.process(Integer.valueOf(50));
            task.pool.release(task);
            // Stored row count for this app, read before the query so the remainder can be
            // computed afterwards.
            int count = this.scheduler.getEventAdapter().getEventCount(this.appId);
            if (count <= 0) {
                reportNullData(this.appId, eventType);
                return null;
            }
            EventSegment es = this.scheduler.getEventAdapter().queryEventsToReport(this.appId, 50, logTag);
            if (es == null || es.entities == null || es.entities.isEmpty()) {
                reportNullData(this.appId, eventType);
                return es;
            } else if (this.scheduler.getCacheAssist().isMergePending(es.entities) || this.scheduler.getCacheAssist().isRetryPending(es.entities)) {
                interrupt(" delayUpload interrupt for imm merge or retry task");
                this.scheduler.getEventAdapter().restoreSegment(this.appId, es);
                if (Logger.debugEnabled) {
                    Logger.info(this.logTag, logTag + " appId: " + this.appId + ", eventType: " + eventType + " delayUpload interrupt for imm merge or retry task");
                }
                return es;
            } else {
                if (es.task != null) {
                    this.scheduler.getCacheAssist().markInFlight(es.task.getTag(), es.entities);
                }
                // Both counters rise for each dispatched segment: the sending count tracks uploads
                // in progress, and the concurrent counter is what the check at the top compares
                // against the pool size.
                int sendingCount = this.scheduler.getDelaySendingCount().incrementAndGet();
                concurrentSendCounter.getAndIncrement();
                // Rows left after this segment; e.g. 120 stored and 50 queried leaves 70. A
                // positive remainder dispatches action 1001 named uploadDelayContinue, which is
                // the tag the check at the top tests for.
                int remainder = count - es.entities.size();
                if (Logger.debugEnabled) {
                    Logger.info(this.logTag, logTag + "query appId: " + this.appId + ", eventType: " + eventType + " add delay connection: " + concurrentSendCounter.get() + " , " + sendingCount + " is sending, events:" + es.entities.size() + ", remainder:" + remainder);
                }
                ReportMessage report = ReportMessage.obtain().withMessage(this.appId, 1004, "");
                report.setSegment(es);
                this.dispatcher.dispatchResult(report);
                if (remainder > 0) {
                    this.dispatcher.dispatchResult(ReportMessage.obtain().withAction(this.appId, 1001, "uploadDelayContinue", ""));
                }
                return es;
            }
        }
        // Reached only through one of the refusal branches above.
        return null;
    }
}
