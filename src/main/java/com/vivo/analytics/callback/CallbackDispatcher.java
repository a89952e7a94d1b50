/*
 * Passes each report result to listeners: one static GlobalCallback slot and a CallbackList of
 * ordinary callbacks. It then records the result and recycles it. registerCallback and
 * unregisterCallback route by type, so a GlobalCallback never enters the list. notifyIdentifiers
 * first asks the global callback, through onIdsChange, whether an app's identifier types changed.
 * Only if they did, it sends a 1003 result whose message is a JSON object of common and identifier
 * params.
 */
package com.vivo.analytics.callback;

import com.vivo.analytics.Callback;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.result.CallbackList;
import com.vivo.analytics.internal.report.result.EventRecorder;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackDispatcher {
    private static final String TAG = "Callbacks";
    /**
     * Static, so one global callback is shared by every CallbackDispatcher instance rather than
     * held per dispatcher.
     */
    private static GlobalCallback globalCallback;

    private CallbackList callbackList = new CallbackList();
    private EventRecorder eventRecorder = new EventRecorder();


    public void registerCallback(Callback cb) {
        if (cb instanceof GlobalCallback) {
            // Only one GlobalCallback is kept, and registering another replaces it.
            globalCallback = (GlobalCallback) cb;
        } else {
            callbackList.add(cb);
        }
    }

    public void unregisterCallback(Callback cb) {
        if (cb instanceof GlobalCallback) {
            // Clears the global callback whichever GlobalCallback instance is passed.
            globalCallback = null;
        } else {
            callbackList.remove(cb);
        }
    }


    /**
     * recycle() runs last, after the global callback, the list and the recorder have all read
     * result, so nothing may use result after this method returns. A null result is still passed
     * to all three; only the recycle step is skipped.
     */
    public void dispatchResult(ReportMessage result) {
        notifyGlobalCallback(result);
        callbackList.notifyResult(result);
        eventRecorder.record(result);
        if (result != null) {
            result.recycle();
        }
    }

    public void notifyGlobalCallback(ReportMessage result) {
        if (globalCallback != null) {
            // Each global notification wraps the message in a new ReportResult.
            globalCallback.onCallback(new ReportResult(result));
        }
    }

    public void notifyIdentifiers(String appId, AppIdentifierInfo appIdentifiers, int identifiers, ReportConfig config) {
        // onIdsChange is asked first and short-circuits: when it returns false, no JSON is built
        // and nothing is sent.
        if (globalCallback != null && globalCallback.onIdsChange(appId, identifiers)) {
            JSONObject jsonObject = new JSONObject();
            putMapIntoJson(jsonObject, appIdentifiers.getIdentifierRegistry().getCommonParams());
            boolean idTransform = false;
            if (config != null) {
                // With a null config, idTransform stays false.
                idTransform = config.isIdTransformEnabled();
            }
            Map<String, String> reportIds = appIdentifiers.getIdentifierRegistry().getIdentifierParams(identifiers, idTransform, true);
            putMapIntoJson(jsonObject, reportIds);
            // Code 1003 marks identifier data; VisualTransmit.onCallback keeps the first such
            // message as its common data.
            ReportMessage targetResult = ReportMessage.obtain().set(appId, 1003, jsonObject.toString());
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "notifyIdentifiers appId:" + appId + ", identifiers:" + identifiers + ", data:" + jsonObject.toString());
            }
            globalCallback.onCallback(new ReportResult(targetResult));
        }
    }

    // Null values are written as "none".
    public void putMapIntoJson(JSONObject json, Map<String, String> vmap) {
        if (vmap != null && json != null) {
            try {
                Iterator<Map.Entry<String, String>> it = vmap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    // Keys pass through String.valueOf, so a null key becomes the text "null". A
                    // JSONException stops the loop and leaves the entries already put in json.
                    json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "none" : String.valueOf(entry.getValue()));
                }
            } catch (JSONException e) {
                if (Logger.debugEnabled) {
                    Logger.error(TAG, "mapToJson Exception:", e);
                } else {
                    Logger.error(TAG, (new StringBuilder()).append("mapToJson Exception: ").append(e.getMessage()).toString());
                }
            }

        }
    }
}
