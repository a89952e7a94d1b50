/*
 * Counts exceptions by event id and exception class name, and keeps the counts as a JSON string in
 * a preference-backed cache. The counts are sent as one warning event once the day string or the
 * stored version value differs from the current one. The constructor loads the stored fields and
 * rebuilds exceptionMap from exceptInfo. After that, recording and checking both run as Runnables
 * posted to InnerHandler, so the counts and the config fields change on that handler's looper.
 * Each recorded exception rebuilds exceptInfo and commits, and a dispatched report clears the
 * counts and resets the date and version.
 */
package com.vivo.analytics.warn;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.utils.TimeUtils;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.internal.handler.BaseHandler;
import com.vivo.analytics.internal.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@DbTable("analytics_warn")
public class WarnExceptionCache extends PreferenceCache {

    public static final String TAG = "WarnExceptionCache";

    public static final String KEY_CIPHER = "cipher";
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_EXCEPT_DATE = "except_date";
    public static final String KEY_EXCEPT_INFO = "except_info";
    public static final String KEY_PROCESS_NAME = "process_name";

    @ConfigKey(KEY_SDK_VERSION)
    public String sdkVersion = null;

    /**
     * Day string from TimeUtils.formatTodayGmt8, set on the first exception recorded since the
     * last report; a report is due once today's string differs.
     */
    @ConfigKey(KEY_EXCEPT_DATE)
    public String exceptDate = null;

    /**
     * JSON text mapping each event id to a JSON string of class name to count, for example
     * {"evA":"{\"IOException\":2}"}.
     */
    @ConfigKey(KEY_EXCEPT_INFO)
    public String exceptInfo = null;


    /**
     * In-memory form of exceptInfo; after each change exceptInfo is rebuilt from this map rather
     * than edited.
     */
    public final ConcurrentHashMap<String, Map<String, Integer>> exceptionMap = new ConcurrentHashMap<>();
    public String processName;

    public InnerHandler handler;

    public WarnExceptionCache(Context ctx, String processName){
        super(ctx, processName, "");
        // Parsing follows loadAll(true), so exceptionMap is built from whatever exceptInfo holds
        // after loading.
        loadAll(true);
        // load cache
        exceptionMap.clear();
        HashMap<String, Map<String, Integer>> map = parseExceptionInfo(exceptInfo);
        if(map != null){
            exceptionMap.putAll(map);
        }

        if (Logger.enabled){Logger.debug(TAG,  StringUtils.newBuilder("init exceptionInfo: ").append(exceptInfo).toString());}

        this.processName = processName;

        // Uses the calling thread's looper and prepares one if the thread has none; posted work
        // runs only while that looper is looping on the thread.
        Looper lp = Looper.myLooper();
        if(lp == null) {
            Looper.prepare();
            lp = Looper.myLooper();
        }
        handler = new InnerHandler(lp);
    }

    /**
     * Posts a check with forceUpdate false, so nothing is written unless a report is actually
     * sent.
     */
    public void checkAndReport(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                doCheckAndReport(WarnExceptionCache.this, false);
            }
        });
    }

    /**
     * The event id and exception are captured by the Runnable and recorded later on the handler
     * thread.
     */
    public void addException(String eventId, Exception exception){
        if (Logger.enabled){Logger.debug(TAG, StringUtils.newBuilder("addException: ").append(exception.getMessage()).toString());}
        handler.post(new Runnable() {
            @Override
            public void run() {
                doRecordException(WarnExceptionCache.this, eventId, exception);
            }
        });
    }

    /**
     * Ignores a null exception or an empty event id. Counts are keyed by getSimpleName, so two
     * IOExceptions and one JSONException for "evA" give {"IOException":2,"JSONException":1}.
     */
    private void recordException(String eventId, Exception exception){
        if(exception == null || TextUtils.isEmpty(eventId)){
            return;
        }
        Map<String, Integer> typeExceptionMap;
        if(exceptionMap.containsKey(eventId)){
            typeExceptionMap = exceptionMap.get(eventId);
        } else {
            typeExceptionMap = new HashMap<String, Integer>();
            exceptionMap.put(eventId, typeExceptionMap);
        }
        int count = 1;
        final String type = exception.getClass().getSimpleName();
        if(typeExceptionMap != null && typeExceptionMap.containsKey(type)){
            try{
                count = typeExceptionMap.get(type) + 1;
            } catch (Exception e){
                Logger.warn(TAG, "typeExceptionMap.get(" + type + ") Exception. ", exception);
            }
        }
        typeExceptionMap.put(type, count);
        if(TextUtils.isEmpty(exceptDate)){
            exceptDate = TimeUtils.formatTodayGmt8(); // record the exception date
        }

        if(TextUtils.isEmpty(sdkVersion)){
            // SDK version code
            sdkVersion = String.valueOf(3408);
        }
        // Passing true makes check2Report commit even when no report is due, so each recorded
        // exception is saved at once.
        exceptInfo = buildExceptionInfo();
        check2Report(true);
    }

    /**
     * sdk_version and except_date are always put, with exceptDate passed through String.valueOf;
     * except_info and process_name are put only when non-empty.
     */
    private Map<String, String> buildReportParams(final String exceptionInfo){
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_SDK_VERSION, sdkVersion);
        map.put(KEY_EXCEPT_DATE, String.valueOf(exceptDate));
        if(!TextUtils.isEmpty(exceptionInfo)){
            map.put(KEY_EXCEPT_INFO, exceptionInfo);
        }
        if(!TextUtils.isEmpty(processName)){
            map.put(KEY_PROCESS_NAME, processName);
        }
        return map;
    }

    /**
     * Returns null for empty input. Each per-event value may be a nested JSONObject or a JSON
     * string, which is the form buildExceptionInfo writes. Each count may be an Integer or a
     * numeric string, and other types are dropped. A JSONException ends parsing but keeps the
     * entries already added.
     */
    private HashMap<String, Map<String, Integer>> parseExceptionInfo(final String exceptionInfo){
        if(TextUtils.isEmpty(exceptionInfo)){
            return null;
        }
        final HashMap<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
        try {
            JSONObject jObject = new JSONObject(exceptionInfo);
            JSONObject typeExceptions;
            for (Iterator<String> eventIds = jObject.keys(); eventIds.hasNext();) {
                String eventId = eventIds.next();
                final Object value = jObject.get(eventId);
                if(value instanceof String){
                    typeExceptions = new JSONObject((String) value);
                }else if(value instanceof JSONObject){
                    typeExceptions = (JSONObject) value;
                }else {
                    typeExceptions = null;
                }
                if(typeExceptions == null){
                    continue;
                }
                Map<String, Integer> typeExceptionMap = new HashMap<String, Integer>();
                for (Iterator<String> types = typeExceptions.keys(); types.hasNext();) {
                    String type = types.next();
                    final Object v = typeExceptions.get(type);
                    Integer count;
                    if(v instanceof String){
                        count = Integer.parseInt((String) v);
                    }else if(v instanceof Integer){
                        count = (Integer) v;
                    }else {
                        count = null;
                    }
                    if(count != null) {
                        typeExceptionMap.put(type, count);
                    }
                }
                map.put(eventId, typeExceptionMap);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Exception when parseExceptionInfo:" + exceptionInfo, e);
        }

        return map;
    }

    private void check2Report(boolean forceUpdate){
        String exceptionInfo = exceptInfo;
        // A report is due only when counts exist and either the day string changed or the stored
        // version differs; counts recorded one day and checked the next give a new day string, so
        // needReport is true.
        boolean needReport = !TextUtils.isEmpty(exceptionInfo) &&
                (!TimeUtils.formatTodayGmt8().equals(exceptDate)
                || !String.valueOf(3408).equals(sdkVersion));
        Boolean commitNow = null;
        if(needReport) {
            // The parameters are built from exceptInfo as it stood before the reset below.
            WarnEvent warnEvent = WarnEvent.create("00012|065", buildReportParams(exceptInfo));
            EventCenter.getInstance().dispatch("65", warnEvent);
            // After dispatch, counts are dropped, the date restarts at today and the version
            // becomes the current one, so the same counts are never sent twice.
            exceptionMap.clear();
            exceptInfo = null;
            exceptDate = TimeUtils.formatTodayGmt8();
            sdkVersion = String.valueOf(3408);
        }
        // checkAndReport passes false, so a check with nothing to report writes nothing.
        if(forceUpdate || needReport) {
            commitNow = commit();
        }
        if (Logger.enabled){
            Logger.debug(TAG, "check2Report,forceUpdate: "+forceUpdate+", needReport:"+needReport+", commit:"+commitNow+", exceptionInfo:"+exceptionInfo);
        }

    }

    public static void doCheckAndReport(final WarnExceptionCache cache, boolean forceUpdate){
        cache.check2Report(forceUpdate);
    }

    public static void doRecordException(final WarnExceptionCache cache, String eventId, Exception exception){
        cache.recordException(eventId, exception);
    }

    /**
     * Skips event ids whose inner map is empty, and returns "" when exceptionMap is empty, which
     * check2Report treats as nothing to report.
     */
    private String buildExceptionInfo() {
        JSONObject eventId2JObject = null;
        if (!exceptionMap.isEmpty()) {
            eventId2JObject = new JSONObject();
            for (Map.Entry<String, Map<String, Integer>> stringMapEntry : exceptionMap.entrySet()) {
                String eventId = stringMapEntry.getKey();
                Map<String, Integer> typeExceptionMap = stringMapEntry.getValue();
                if(typeExceptionMap != null && !typeExceptionMap.isEmpty()){
                    JSONObject typeExceptionJObject = new JSONObject();
                    try {
                        for (Map.Entry<String, Integer> stringIntegerEntry : typeExceptionMap.entrySet()) {
                            typeExceptionJObject.put(stringIntegerEntry.getKey(), stringIntegerEntry.getValue().intValue());
                        }
                        // stored as a string value per event id
                        eventId2JObject.put(eventId, typeExceptionJObject.toString());
                    } catch (JSONException e) {
                        Logger.error(TAG, "JSONException when put exceptionMap. ", e);
                    }
                }
            }
            if (Logger.enabled){Logger.info(TAG, "getExceptionInfo:"+eventId2JObject);}
        }
        return eventId2JObject != null ? eventId2JObject.toString() : "";
    }

    /**
     * Used only to run posted Runnables; handleMessage accepts any message id and returns true.
     */
    public static class InnerHandler extends BaseHandler<Object> {

        public InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public String getThreadName() {
            return "InnerHandler";
        }

        @Override
        public boolean handleMessage(int msgId, Object obj) {
            return true;
        }
    }

}
