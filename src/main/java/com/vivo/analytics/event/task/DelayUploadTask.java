/*
 * Uploads one stored EventSegment. It collects the ids of entities that began as immediate events,
 * turns the entities and header into JSON, builds a delay request that also gets the traffic
 * stats, and sends it. The response is turned into result codes for the callback dispatcher and
 * into the segment's uploaded flag. A successful upload also updates the data-warn totals. A null
 * segment interrupts the chain, lowers the scheduler's delay sending count and reports 211.
 */
package com.vivo.analytics.event.task;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;
import com.vivo.analytics.settings.ReportConfig;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 延时数据上传
 */
public class DelayUploadTask extends Task<EventSegment, EventSegment> {
    public DelayUploadTask(ObjectPool<Task<EventSegment, EventSegment>> pool) {
        super(pool, "v-delay-upload", "DelayUploadTask");
    }

    @Override
    public EventSegment process(EventSegment input) {
        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() + "apply:" + input + ", " + scheduler.getEventType());
        }
        if (input != null) { // 指定segment上传
            List<EventEntity> entities = input.entities;
            // 触发上传
            HashSet<String> strEventIds = new HashSet<String>();
            // Only entities whose origin type is immediate add their event id; the set goes to
            // buildDelayRequest.
            for (EventEntity entity : entities) {
                if (entity.getOriginType() == Event.ORIGIN_TYPE_IMMEDIATE) {
                    strEventIds.add(entity.getEventId());
                }
            }
            ReportConfig settings = scheduler.getAppConfig();
            int eventType = scheduler.getEventType();
            // 构建上传的json数据
            JSONObject json = scheduler.getConverter().getEntityJson(entities, input.header,
                    appInfo.getIdentifierRegistry(), settings);
            // When the converter returns null, nothing is sent: the segment is marked not uploaded
            // and 211 is reported. The detail text is only built when debug logging is on.
            if (json != null) {
                String strJson = json.toString();
                // The request carries the segment's count and the traffic stats. The send uses the
                // config's SPL switch.
                HttpRequest request = appInfo.getHttpService().buildDelayRequest(strJson, input.count,
                        eventType, false, strEventIds, appInfo, scheduler.getAppConfig(), scheduler.getTrafficStats());
                // 更新上传结果
                HttpResponse response = appInfo.getHttpService().sendRequest(request,
                        scheduler.getAppConfig().isSplEnabled()).execute();
                handleUploadResult(response, eventType, strJson, entities, input);
            } else {
                // json 为空
                input.setUploaded(false);
                String msg = Logger.debugEnabled ? "null json data! eventType:" + eventType : null;
                dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                        211, name, msg));
            }
        } else { // 指定segment为空，无法上传
            // This is the only place in the task that decrements the delay sending count. The
            // upload paths above leave it alone.
            interrupt("segment is null");
            // 当前正在发送的次数 -1
            int n = scheduler.getDelaySendingCount().decrementAndGet();
            if (Logger.debugEnabled) {
                Logger.info(logTag, getLogPrefix() + "segment is null ,Decrement one sending delay , current : " + n);
            }
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    211, name, "null json data!"));
        }
        return input;
    }

    private void handleUploadResult(HttpResponse response, int eventType, String json,
                                    List<EventEntity> entities, EventSegment segment) {
        String msg;
        boolean isSuccess = false;
        // Partial success reports 400 in addition to, not instead of, the success or failure code
        // dispatched below.
        if (response.isPartialSuccess()) {
            // 高版本成功码包含是否更新标识，这里处理是否需要重新更新本地配置文件
            msg = "needUpdateConfig!";
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    400, name, msg));
        }
        // A transport error is reported as its code plus 200; for example, error code 5 is
        // dispatched as 205.
        if (!response.hasNoError()) {
            segment.setUploaded(false);
            // 网络请求错误码
            msg = buildMsgJson("has occurred a network exception! ", eventType, json);
            dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                    response.error.getCode() + 200, name, msg));
        } else {
            if (Logger.debugEnabled) {
                Logger.debug(logTag, getLogPrefix() + response.toString());
            }
            // The request went through but the server did not report success, which gives 209.
            if (response.isSuccess()) {
                isSuccess = true;
                segment.setUploaded(true);
                msg = buildMsgJson("upload data successfully!!", eventType, json);
                dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                        200, name, msg));
            } else {
                // 上传失败
                segment.setUploaded(false);
                msg = buildMsgJson("server return exception! ", eventType, json);
                dispatcher.dispatchResult(ReportMessage.obtain().build(appId,
                        209, name, msg));
            }
        }
        // Stats change only on success. The data cost is added only when errorCode is 0 or more
        // and not 1; for example, 0 records the bytes, while 1 or -1 do not.
        if (isSuccess) {
            // 0 is the same second argument FilterTask passes for its delay-cached count.
            dataWarn.addSuccess(entities.size(), 0).commit();
            int errCode = response.errorCode;
            if (errCode != 1 && errCode > -1) {
                dataWarn.addDataCost(response.getTotalBytes(), 0).commit();
            }
        }
    }

    private String buildMsgJson(String origin, int evtType, String payload) {
        // JSON wrapping happens only with verbose logging and a non-empty payload. It yields
        // {"msg":…,"eventType":…,"data":…}. In every other case, including a JSONException, the
        // plain origin text is returned.
        boolean validFlag = Logger.verboseEnabled && !TextUtils.isEmpty(payload);
        if (validFlag) {
            try {
                JSONObject extJson = new JSONObject();
                extJson.put("msg", origin);
                extJson.put("eventType", evtType);
                extJson.put("data", payload);
                return extJson.toString();
            } catch (JSONException e) {
                if (Logger.debugEnabled) {
                    Logger.warn(logTag, getLogPrefix() + "buildMsgJson Exception:", e);
                } else {
                    Logger.warn(logTag, StringUtils.newBuilder("buildMsgJson Exception:")
                            .append(e.getMessage()).toString());
                }
            }
        }
        return origin;
    }
}
