/*
 * Builds a TraceEvent from a page's event JSON and queues it through VivoTracker.onDelayEvent.
 * process fills traceEvent from the id, type, params, preparams, intercept flag, encryption and
 * identifier flags. doExecute sends whatever traceEvent holds, so process must run first.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.trace.TraceEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *   上报透传数据的命令实现
 */
public class ReportTraceCommand extends BaseReportCommand {
    public static final String INTERCEPT_KEY = "isIntercept";

    public TraceEvent traceEvent;

    public ReportTraceCommand(Context context, OnCommandExcuteCallback callback) {
        super(context, callback);
    }

    /**
     * Reads the child object under the key into a string map. It returns null when that child is
     * missing, so callers can tell an absent object from an empty one.
     */
    private Map<String, String> parseMap(JSONObject parent, String key){
        JSONObject paramsObject = JsonUtils.optJSONObject(parent, key);
        if (paramsObject == null) return null;
        Iterator<String> iterator = paramsObject.keys();
        Map<String, String> extra = null;
        if (iterator != null){
            extra = new HashMap<>();
            String childKey;
            String value;
            while (iterator.hasNext()){
                childKey = iterator.next();
                value = JsonUtils.optString(paramsObject, childKey, "");
                extra.put(childKey, value);
            }
        }
        return extra;
    }

    @Override
    public void doExecute() {
        VivoTracker.onDelayEvent(traceEvent);
    }

    @Override
    public void process(JSONObject eventData) {
        String eventId = JsonUtils.optString(eventData, "event_id", "");
        int type = JsonUtils.optInt(eventData, "event_type", 0);
        Map<String, String> params = parseMap(eventData, "params");
        Map<String, String> preParams = parseMap(eventData, "preparams");

        traceEvent = new TraceEvent(eventId, type, params);
        // Pierce params are set only when preparams has at least one entry; an empty object is
        // treated like a missing one.
        if(preParams != null && preParams.size() > 0){
            traceEvent.setPierceParams(preParams);
        }

        // Unlike encryption, the intercept flag is always set, and it defaults to false when the
        // key is missing.
        boolean intercept = JsonUtils.optBoolean(eventData, INTERCEPT_KEY, false);
        traceEvent.setInterceptPierce(intercept);

        if(eventData.has("encrypt")){
            boolean encryptEnable = JsonUtils.optBoolean(eventData, "encrypt", false);
            traceEvent.setEncryptEnable(encryptEnable);
        }

        int flags = getCommandFlags(eventData);
        traceEvent.setIdentifiers(flags);
    }
}
