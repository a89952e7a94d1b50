/*
 * Sorts each event into one of three queues: delayed, immediate for flow-limit-white events, and
 * plain immediate. An event is delayed if it is already marked to delay, or if identifiers are
 * invalid (405), or if reporting is disabled (406). It is also delayed on a network type other
 * than 1 when it is not white-listed and either needsDelay holds (401) or the immediate traffic
 * tallies are over their limit (407). It then reports summary codes 1000 and 2000, records create
 * counts in the data-warn stats, and returns a copy of the input.
 */
package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据过滤
 */
public class FilterTask extends Task<List<Event>, Object> {
    public FilterTask(ObjectPool<Task<List<Event>, Object>> pool) {
        super(pool, "v-filter", "FilterTask");
    }

    @Override
    public List<Event> process(List<Event> input) {
        // 对事件进行过滤
        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() +
                    "apply appId: " + appId + ", events:" + EventUtils.describeEvents(input));
        }
        // 延迟缓存
        EventCache<Event> delayCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_DELAY, false);
        // 立即缓存（带 D 标识的事件）
        EventCache<Event> whiteCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, true);
        // 立即缓存
        EventCache<Event> immeCache = scheduler.getEventQueue(Event.ORIGIN_TYPE_IMMEDIATE, false);

        int immediate = 0;               // 立即上传计数
        int cached = 0;                  // 延迟缓存计数

        for (Event event : input) { // 事件过滤
            // 是否放入延迟缓存
            boolean needCache = false;
            // 当前网络信息
            int netType = NetUtils.getNetWorkType(appInfo.getContext()).type;
            // The checks are tried in order and the first match wins, so each cached event gets at
            // most one reason code.
            if (!EventUtils.shouldDelayUpload(event)) {
                if (appInfo.getIdentifierRegistry().isIdentifierInvalid(scheduler.getAppConfig().getOwnerIdentifiers(), scheduler.getAppConfig().isDefaultIdentifiersEnable())) {
                    String msg = StringUtils.newBuilder("intercept upload for invalid identifier:").
                            append(appId).append(",").append(scheduler.getEventType()).toString();
                    dispatcher.dispatchResult(ReportMessage.obtain().build(appId, event, 405, msg));
                    // 缓存事件
                    cached++;
                    needCache = true;
                } else if (scheduler.getAppConfig().isReportDisabled()) {
                    // 上报数据被阻断
                    String msg = StringUtils.newBuilder("disable report data :").
                            append(appId).append(",").append(scheduler.getEventType()).toString();
                    dispatcher.dispatchResult(ReportMessage.obtain().build(appId, event, 406, msg));
                    // 缓存事件
                    cached++;
                    needCache = true;
                } else if (netType != 1 && !EventUtils.isFlowLimitWhite(event)) { // wifi 下，不会命中事件强制拦截条件
                    if (EventUtils.needsDelay(event, netType, scheduler.getAppConfig())) {
                        String msg = "net limit! curNetType:" + netType + "," +  // 网络流量控制
                                appId + "," + scheduler.getEventType();
                        dispatcher.dispatchResult(ReportMessage.obtain().build(appId, event, 401, msg));
                        // 缓存事件
                        cached++;
                        needCache = true;
                    } else if (scheduler.getTrafficStats().isOverLimit(1, scheduler.getAppConfig(), netType)) {
                        // 本地流量控制
                        dispatcher.dispatchResult(ReportMessage.obtain().build(
                                appId, event, 407, "upload failed for traffic status limit !"));
                        // 缓存事件
                        cached++;
                        needCache = true;
                    } else {
                        // Reached only when neither needsDelay nor the immediate (type 1) traffic
                        // limit holds.
                        immediate++;
                    }
                } else {
                    immediate++;
                }
            } else {
                // 缓存事件
                cached++;
                needCache = true;
            }

            // This is the byte length EventInitTask stored on the event, used to size its place in
            // the queue.
            int paramLength = EventUtils.getParamLength(event);

            if (needCache) { // 延迟发送
                delayCache.add(event, paramLength); // 1
            } else {
                // A white event that passed the checks goes to its own queue. It can still be
                // delayed for identifier, disable or shouldDelay reasons.
                if (EventUtils.isFlowLimitWhite(event)) {
                    whiteCache.add(event, paramLength); // 2
                } else {
                    immeCache.add(event, paramLength); // 3
                }
            }
        }
        // These checks read the whole queue's count, not this batch's tallies, so events left from
        // earlier batches also trigger the report.
        if (delayCache.getCount() > 0) {
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    input, 1000, "event in delay cache"));
        }
        if (whiteCache.getCount() > 0 || immeCache.getCount() > 0) {
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    input, 2000, "event in immediate cache"));
        }
        // 更新数据统计
        if (immediate > 0) {
            // The second argument is 1 for events bound for immediate upload and 0 for those
            // cached for delay.
            dataWarn.addCreate(immediate, 1).commit();
        }
        if (cached > 0) {
            dataWarn.addCreate(cached, 0).commit();
        }
        // The input is copied, so later changes to the returned list do not touch the caller's
        // list.
        return new ArrayList<>(input);
    }
}
