/*
 * Blocks forbidden uploads. If the app config forbids the whole appId, the chain is interrupted
 * and every input event is reported as 402. Otherwise each event gets its event config applied,
 * and those that EventUtils.isForbid flags are removed from the input list and reported together
 * as 408. Both paths return the input list, which may now be shorter.
 */
package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 检测appId是否被禁用
 */
public class ForbidCheckTask extends Task<List<Event>, List<Event>> {
    public ForbidCheckTask(ObjectPool<Task<List<Event>, List<Event>>> pool) {
        super(pool, "v-event-forbid", "CheckForbidTask");
    }

    @Override
    public List<Event> process(List<Event> input) {
        // 检测该appId上报是否有禁用
        if (scheduler.getAppConfig().isForbidden()) {
            // 异常信息
            String msg = StringUtils.newBuilder("appId ").append(appId).append(" is forbidden !").toString();
            // The interrupt comes before the report. The input is returned unchanged on this path.
            interrupt(msg);
            if (Logger.debugEnabled) {
                msg += " events:" + input; // 添加事件上下文
            }
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    input, 402, msg));
        } else {
            // 移除被禁用事件
            List<Event> forbidden = new ArrayList<>();
            // 过滤出被禁用的事件
            Iterator<Event> it = input.iterator();
            while (it.hasNext()) {
                Event raw = it.next();
                // 设置事件上的配置信息
                scheduler.getAppConfig().applyEventConfig(raw);
                if (EventUtils.isForbid(raw)) {
                    // The removal goes through the iterator, so the caller's list shrinks in
                    // place.
                    it.remove(); // 移除被禁用的事件
                    forbidden.add(raw);
                }
            }

            if (!forbidden.isEmpty()) {
                // 只要有被禁用的事件就提示
                String msg = "these events have been forbidden !";
                if (Logger.debugEnabled) {
                    msg += (" forbid events:" + forbidden);
                }
                dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                        forbidden, 408, msg));
            }
        }
        return input;
    }
}
