/*
 * Prepares a batch of raw events for caching. Each event is taken out of the input list, cloned
 * and run through the appId's interceptors. A survivor whose type matches the scheduler's gets its
 * origin type, a processed mark, the user id, the network type and name, the foreground state, a
 * trace entry and possibly a log id. It is then serialised, and kept only if its JSON fits within
 * Event.LIMIT_PARAMS_LENGTH bytes. Events whose JSON is null or too long go into one list reported
 * as 403. If no event survives, the chain is interrupted.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;
import com.vivo.analytics.params.IdentifierRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 事件预初始化
 */
public class EventInitTask extends Task<List<Event>, List<Event>> {
    public EventInitTask(ObjectPool<Task<List<Event>, List<Event>>> pool) {
        super(pool, "v-event-init", "EventInitTask");
    }

    @Override
    public List<Event> process(List<Event> input) {
        List<Interceptor> interceptors = appInfo.getInterceptors(appId); // 注册在当前appId下的所有拦截器
        IdentifierRegistry info = appInfo.getIdentifierRegistry();
        List<Event> extMaxLengthEvents = new ArrayList<>();// 超过最大长度的列表
        List<Event> safeEvents = new ArrayList<>();        // 返回给下一级任务的数据列表
        Iterator<Event> it = input.iterator();
        while (it.hasNext()) {
            Event raw = it.next();
            // The caller's list is drained as it is read, so it must support Iterator.remove.
            it.remove(); // 直接把数据移除掉
            Event clone = raw.clone(); // 克隆事件
            // The origin type is read from the clone before interception and written back onto the
            // result, so it is kept even if an interceptor returns a different event object.
            int originType = clone.getOriginType();
            Event extracted = InterceptChain.intercept(interceptors, clone);
            // Events dropped by an interceptor, or returned with another event type, only produce
            // a debug log; nothing is dispatched for them.
            if (extracted != null) {
                // 判断事件拦截后的真实类型
                if (extracted.getEventType() == scheduler.getEventType()) {
                    // 事件的原始类型由当前任务接管
                    EventUtils.setOriginType(extracted, originType);

                    // The event is added before its JSON is checked. The failure path below
                    // removes it again and takes its trace back.
                    safeEvents.add(extracted); // safe
                    // 标记事件已处理
                    EventUtils.markProcessed(extracted);
                    EventUtils.setUserId(extracted, info.getUserId(appId));

                    // The network is queried for each event, so a change during the batch shows on
                    // the events after it.
                    NetUtils.NetType netType = NetUtils.getNetWorkType(appInfo.getContext());
                    EventUtils.setNetType(extracted, String.valueOf(netType.type)); // vnet
                    EventUtils.setNetName(extracted, netType.name != null ? netType.name : "null");
                    EventUtils.setEventForeground(extracted, appInfo.isAppForeground());

                    scheduler.getTraceProvider().makeTrace(extracted); // add to trace buffer

                    // appId "65" never gets a log id.
                    if (!appId.equals("65")) {
                        // A log id is set only when the switch equals 1 and the appId is not "65".
                        // nextLogId is passed true for immediate-origin events.
                        if (scheduler.getAppConfig().getLogIdSwitch() == 1) {
                            EventUtils.setEventLogId(extracted, scheduler.getAppConfig().
                                    nextLogId(originType == Event.ORIGIN_TYPE_IMMEDIATE));
                        }
                    }

                    JSONObject json = scheduler.getConverter().getEventJson(
                            extracted, info, scheduler.getAppConfig()); // build event json
                    if (json != null) { // 事件json 创建成功
                        // This is a byte count in the platform default charset, not a character
                        // count, so a multi-byte character adds more than 1.
                        int paramLength = json.toString().getBytes().length;
                        // A length exactly equal to the limit is accepted.
                        if (paramLength <= Event.LIMIT_PARAMS_LENGTH) { // 条件满足，上缓存区
                            if (Logger.debugEnabled) {
                                Logger.debug(logTag, getLogPrefix() + "setEventJson-clearParamMap-setEventLength: " +
                                        EventUtils.describeEvent(extracted));
                            }
                            EventUtils.setParamJson(appId, extracted, json);
                            // 事件传递给监控，清空参数对象
                            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                                    extracted, 1002, json.toString()));
                            // clear params
                            if (!extracted.isKeepParams()) {
                                // Params are cleared only after the JSON is stored and dispatched
                                // as 1002, unless the event asks to keep them; the byte length is
                                // kept.
                                EventUtils.getExtParams(extracted).clear();
                                EventUtils.getParams(extracted).clear();
                            }
                            EventUtils.setParamLength(extracted, paramLength); // 设置事件参数字段的长度
                            // Skips the failure handling below, which is reached only when the
                            // JSON is null or over the limit.
                            continue;
                        } // event exception
                    } // event exception

                    // event exception
                    if (Logger.debugEnabled) { // 异常事件
                        Logger.debug(logTag, getLogPrefix() + "illegal event, removeTrace: " + extracted);
                    }
                    safeEvents.remove(extracted); // 从正常队列中移除
                    scheduler.getTraceProvider().removeJumpTrace(extracted);
                    extMaxLengthEvents.add(extracted); // json 为空或超过最大长度时，统一丢到这个异常列表中
                } else if (Logger.debugEnabled) {
                    Logger.warn(logTag, getLogPrefix() + "get wrong event type after interceptor");
                }
            } else if (Logger.debugEnabled) { // 拦截器把事件强制拦截了
                Logger.warn(logTag, getLogPrefix() + "get null event after interceptor");
            }
        }
        // All rejected events of the batch are reported together in a single 403 result.
        if (!extMaxLengthEvents.isEmpty()) {
            String msg = "these events have exceed max length !!";
            if (Logger.verboseEnabled) {
                msg += (" exceed MaxLength events:" + extMaxLengthEvents);
            }
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    extMaxLengthEvents, 403, msg));
        }
        // 空事件监控
        if (safeEvents.isEmpty()) {
            if (Logger.debugEnabled) {
                Logger.warn(logTag, getLogPrefix() + "empty events!");
            }
            // The empty list is still returned after the interrupt.
            interrupt("empty events!");
        }
        return safeEvents;
    }
}
