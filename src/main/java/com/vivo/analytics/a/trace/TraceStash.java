/*
 * Keeps an ordered chain of recent jump trace events and tags trace events with it. makeTrace and
 * makeTraceList give each trace event a trace id built from the recorded event ids, plus prefixed
 * pierce params when it intercepts pierce, and then append jump events to the chain. Records leave
 * the chain by numeric id through removeJumpTrace, or through a page key that cacheTraceEvent has
 * mapped to an event id for removeTraceByKey.
 */
package com.vivo.analytics.a.trace;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.trace.TraceEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 维护跳转链路记录，并为事件填充链路信息
 */
public class TraceStash implements TraceStashApi {
    /**
     * The trim check runs before each add and uses >, so the chain can reach 5: at 4 nothing is
     * removed and the add makes 5; at 5 one record is removed and the add makes 5 again.
     */
    public static final int MAX_TRACE_SIZE = 4;
    public static final String SEPARATOR = "-";
    public static final String PREFIX_CHAR = "@";
    public static final String TAG = "TraceStash";

    // 跳转链路记录，超出上限时移除最早的记录
    public LinkedList<TraceRecord> traceList = new LinkedList<>();

    // key 到跳转事件 id 的缓存
    public Map<String, String> pendingTraceIds = new HashMap<>();

    // 在事件上填充链路信息
    private void attachTraceId(Event event){
        // Runs before the event is appended, so a jump event's trace id lists only earlier jumps,
        // not itself.
        String traceId = getTraceId(false);
        ((TraceEvent) event).setTraceId(traceId);
        if(((TraceEvent) event).isInterceptPierce()){
            ((TraceEvent) event).setCommitPierceParams(getCommitPierceParams());
        }
    }

    @Override
    public String getTraceId(boolean copy) {
        // With copy set, iteration uses a snapshot; the chain itself is not changed either way.
        LinkedList<TraceRecord> traceLinkdList = copy?new LinkedList<>(this.traceList):this.traceList;
        if(traceLinkdList.isEmpty()){
            return "";
        }
        StringBuilder traceIdBuilder = new StringBuilder();
        for (TraceRecord traceRecord : traceLinkdList) {
            traceIdBuilder.append(traceRecord.getEventId())
                    .append(SEPARATOR);
        }
        // Drops the trailing separator: event ids "a" and "b" give "a-b".
        if(traceIdBuilder.length() > 0){
            traceIdBuilder.deleteCharAt(traceIdBuilder.length() - 1);
        }
        String traceId = traceIdBuilder.toString();

        if (Logger.DEBUG) {
            Logger.d(TAG, "getTraceId():" + traceId);
        }

        return traceId;
    }

    @Override
    public Map<String, String> getCommitPierceParams() {
        Map<String, String> commitParams = new HashMap<>();
        if(traceList == null || traceList.isEmpty()){
            return commitParams;
        }
        int size = traceList.size();
        for (int i = 0; i < size; i++) {
            StringBuilder prefixBuilder = new StringBuilder();
            for (int j=0; j<(size - i);j++){
                prefixBuilder.append(PREFIX_CHAR);
            }
            String prefixKey = prefixBuilder.toString();
            // 取该跳转记录的透传参数
            Map<String, String> singleCommitParams = traceList.get(i).getPierceParams();
            if(singleCommitParams == null){
                continue;
            }
            if (Logger.VERBOSE) {
                Logger.d(TAG,"getCommitPierceParams: " + singleCommitParams);
            }
            for (Map.Entry<String,String> entry: singleCommitParams.entrySet()){
                String realKey = StringUtils.newBuilder(prefixKey).append(entry.getKey()).toString();
                commitParams.put(realKey, entry.getValue());
            }
        }
        if (Logger.VERBOSE) {
            Logger.d(TAG, "getCommitPierceParams():" + commitParams);
        }
        return commitParams;
    }

    @Override
    public void makeTrace(Event event) {
        // Non-trace events are neither tagged nor recorded.
        if(event.getEventType() != Event.EVENT_TYPE_TRACE){
            return;
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, StringUtils.newBuilder("makeTrace:").append(event.getEventId()).toString());
        }
        // 在事件上打上链路标记
        attachTraceId(event);
        TraceEvent traceEvent = (TraceEvent) event;
        // 新增跳转的TraceEvent
        if (traceEvent.isJump()) {
            // 兜底清除过期trace id
            if (traceList.size() > MAX_TRACE_SIZE) {
                traceList.removeFirst();
            }
            TraceRecord traceRecord = new TraceRecord(event.getId(),
                    event.getEventId(),
                    traceEvent.getPierceParams());
            traceList.add(traceRecord);
        }
    }

    /**
     * 添加trace
     */
    public void makeTraceList(List<Event> eventList) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "makeTrace:" + eventList);
        }
        // The whole batch is judged by its first event; an empty list throws
        // IndexOutOfBoundsException here.
        int eventType = eventList.get(0).getEventType();
        if(eventType != Event.EVENT_TYPE_TRACE){
            return;
        }
        for (Event event : eventList) {
            // 在事件上打上链路标记
            attachTraceId(event);
            TraceEvent traceEvent = (TraceEvent) event;
            // 新增跳转的TraceEvent
            if (traceEvent.isJump()) {
                // 兜底清除过期trace id
                if (traceList.size() > MAX_TRACE_SIZE) {
                    traceList.removeFirst();
                }
                TraceRecord traceRecord = new TraceRecord(event.getId(),
                        event.getEventId(),
                        traceEvent.getPierceParams());
                traceList.add(traceRecord);
            }
        }
    }

    /**
     * 根据 key 移除已缓存的链路记录
     */
    @Override
    public boolean removeTraceByKey(String pageKey) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "removeFirstTrace: " + pageKey);
        }
        if(traceList == null || traceList.isEmpty()){
            return false;
        }
        // The page-key mapping stays in place after this; true is returned whenever a mapping
        // exists, even if no record matched, and only the first matching record is removed.
        String eventId = pendingTraceIds.get(pageKey);
        if(eventId == null || eventId.length() == 0){
            return false;
        }
        // 移除链路事件
        for(TraceRecord r: traceList){
            if(eventId.equals(r.getEventId())){
                // Breaking right after the removal stops the for-each before it detects the
                // change, which would throw ConcurrentModificationException.
                traceList.remove(r);
                break;
            }
        }
        return true;
    }

    /**
     * 缓存 jump 事件
     */
    @Override
    public boolean cacheTraceEvent(String pageKey, String eventId) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "cacheTraceEvent: " + pageKey + "," + eventId);
        }
        if(TextUtils.isEmpty(pageKey) || TextUtils.isEmpty(eventId)){
            return false;
        }
        // A later call with the same page key replaces the earlier event id.
        pendingTraceIds.put(pageKey, eventId);
        return true;
    }

    @Override
    public void removeJumpTrace(Event event) {
        if (event.getEventType() == Event.EVENT_TYPE_TRACE) {
            TraceEvent traceEvent = (TraceEvent) event;
            if (traceEvent.isJump()) {
                for (TraceRecord record : traceList) {
                    if (record.getId() == event.getId()) {
                        traceList.remove(record);
                        break;
                    }
                }
            }
        }
    }

}
