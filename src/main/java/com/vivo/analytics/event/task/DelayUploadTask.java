package com.vivo.analytics.event.task;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.monitor.message.ReportMessage;
import com.vivo.analytics.settings.ReportConfig;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 延时数据上传
 */
public class DelayUploadTask extends TaskNode<EventSegment, EventSegment> {
    public DelayUploadTask(ObjectPool<TaskNode<EventSegment, EventSegment>> pool) {
        super(pool, "v-delay-upload", "DelayUploadTask");
    }

    @Override
    public EventSegment apply(EventSegment input) {
        if (Logger.debugEnabled) {
            Logger.debug(logTag, getLogPrefix() + "apply:" + input + ", " + context.getEventType());
        }
        // A null segment cannot be sent. It still releases one slot in the delay counter and
        // reports 211.
        if (input != null) { // 指定segment上传
            List<EventEntity> entities = input.entities;
            // 触发上传
            HashSet<String> strEventIds = new HashSet<String>();
            // Only entities of type 10 have their ids passed to the request.
            for (EventEntity entity : entities) {
                if (entity.getType() == 10) {
                    strEventIds.add(entity.getEventId());
                }
            }
            ReportConfig settings = context.getConfig();
            int eventType = context.getEventType();
            // 构建上传的json数据
            JSONObject json = context.getEventBuilder().buildJson(entities, input.segmentType,
                    config.getIdentifierRegistry(), settings);
            if (json != null) {
                String strJson = json.toString();
                HttpRequest request = config.getNetworkClient().newRequest(strJson, input.segmentId,
                        eventType, false, strEventIds, config, context.getConfig(), context.getTrafficStats());
                // 更新上传结果
                HttpResponse response = (HttpResponse) config.getNetworkClient().send(request,
                        context.getConfig().isSplEnabled()).getResponse();
                handleUploadResult(response, eventType, strJson, entities, input);
            } else {
                // json 为空
                input.setUploaded(false);
                String msg = Logger.debugEnabled ? "null json data! eventType:" + eventType : null;
                callback.dispatchResult(ReportMessage.obtain().build(appId,
                        211, taskName, msg));
            }
        } else { // 指定segment为空，无法上传
            logMessage("segment is null");
            // 当前正在发送的次数 -1
            int n = context.getDelayCounter().decrementAndGet();
            if (Logger.debugEnabled) {
                Logger.info(logTag, getLogPrefix() + "segment is null ,Decrement one sending delay , current : " + n);
            }
            callback.dispatchResult(ReportMessage.obtain().build(appId,
                    211, taskName, "null json data!"));
        }
        return input;
    }

    /**
     * A partial success is reported with 400 in addition to the main result, never instead of it.
     * A network error reports its error code plus 200; for example, code 4 becomes 204. A
     * server-side failure reports 209. Only success marks the segment uploaded.
     */
    private void handleUploadResult(HttpResponse response, int eventType, String json,
                                    List<EventEntity> entities, EventSegment segment) {
        String partialSuccessMessage;
        boolean isSuccess = false;
        if (response.isPartialSuccess()) {
            // 高版本成功码包含是否更新标识，这里处理是否需要重新更新本地配置文件
            partialSuccessMessage = "needUpdateConfig!";
            callback.dispatchResult(ReportMessage.obtain().build(appId,
                    400, taskName, partialSuccessMessage));
        }
        if (!response.hasNoError()) {
            segment.setUploaded(false);
            // 网络请求错误码
            partialSuccessMessage = buildMsgJson("has occurred a network exception! ", eventType, json);
            callback.dispatchResult(ReportMessage.obtain().build(appId,
                    response.error.getCode() + 200, taskName, partialSuccessMessage));
        } else {
            if (Logger.debugEnabled) {
                Logger.debug(logTag, getLogPrefix() + response.toString());
            }
            if (response.isSuccess()) {
                isSuccess = true;
                segment.setUploaded(true);
                partialSuccessMessage = buildMsgJson("upload data successfully!!", eventType, json);
                callback.dispatchResult(ReportMessage.obtain().build(appId,
                        200, taskName, partialSuccessMessage));
            } else {
                // 上传失败
                segment.setUploaded(false);
                partialSuccessMessage = buildMsgJson("server return exception! ", eventType, json);
                callback.dispatchResult(ReportMessage.obtain().build(appId,
                        209, taskName, partialSuccessMessage));
            }
        }
        if (isSuccess) {
            counter.addSuccess(entities.size(), 0).commit();
            int errCode = response.errorCode;
            // Data cost is added only for an errorCode of 0 or above that is not 1. For example, 0
            // and 2 are counted, while 1 and -1 are not.
            if (errCode != 1 && errCode > -1) {
                counter.addDataCost((long) response.getTotalBytes(), 0).commit();
            }
        }
    }

    /**
     * The payload is embedded only when verbose logging is on and the payload is non-empty.
     * Otherwise, or if building the JSON fails, the plain message is returned.
     */
    private String buildMsgJson(String origin, int evtType, String payload) {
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
