/*
 * Turns one event sent by a page into a SingleEvent and queues it for delayed upload. process
 * builds the event from the JSON fields and stores it in singleData, and doExecute passes that
 * stored event to VivoTracker.onDelayEvent. process must therefore run before doExecute.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.single.SingleEvent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 *   上报单条事件的命令实现
 */
public class ReportSingleDelayCommand extends BaseReportCommand {
    public static final String COMMAND_NAME = "ReportSingleDelayCommand";

    public SingleEvent singleData;

    public ReportSingleDelayCommand(Context context, OnCommandExcuteCallback callback) {
        super(context, callback);
        if(Logger.DEBUG) Logger.info(COMMAND_NAME, "ReportSingleDelayCommand() enter");
    }

    @Override
    public void doExecute() {
        // If process has not yet built an event, there is nothing to send, so the command only
        // logs in debug builds and returns.
        if (singleData == null) {
            if (Logger.DEBUG) Logger.error(COMMAND_NAME, "doExcute(),mSingleData is null .....");
            return;
        }
        VivoTracker.onDelayEvent(singleData);
    }

    @Override
    public void process(JSONObject eventData) {
        // A null event leaves singleData as it was, including any event kept from an earlier call.
        if (eventData != null) {
            // Missing fields become an empty id and start and duration values of "0", all kept as
            // strings.
            String singleEventId = JsonUtils.optString(eventData, "event_id", "");
            String start = JsonUtils.optString(eventData, "start_time", "0");
            String duration = JsonUtils.optString(eventData, "duration", "0");
            HashMap<String, String> params = new HashMap<>();

            JSONObject paramsObject = JsonUtils.optJSONObject(eventData, "params");
            // The params object is flattened into a string map keyed by its top-level names; if it
            // is missing, the map is empty.
            Iterator<String> iterator = paramsObject != null ? paramsObject.keys() : null;
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = JsonUtils.optString(paramsObject, key, "");
                    params.put(key, value);
                }
            }
            singleData = new SingleEvent(singleEventId, start, duration, params);
            //添加加密相关设置
            if (eventData.has("encrypt")) {
                boolean singleEncryptEnable = JsonUtils.optBoolean(eventData, "encrypt", false);
                singleData.setEncryptEnable(singleEncryptEnable);
            }

            int flags = getCommandFlags(eventData);
            singleData.setIdentifiers(flags);
        }
    }
}
