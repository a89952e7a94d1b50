/*
 * Static helpers used around Event objects: per-event settings such as an EventConfig, a parameter
 * JSONObject and a parameter length are stored in the event's tag map under keys built from
 * KEY_PREFIX, and most decisions here start by reading the EventConfig tag back. Upload timing
 * combines that tag with a ReportConfig: needsDelay decides whether an event waits, and the two
 * getMaxRandomDelay methods turn the largest per-event retry count in a batch, capped at 30, into
 * a random delay of up to that many minutes.
 */
package com.vivo.analytics.core.event;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.monitor.MonitorEvent;
import com.vivo.analytics.settings.EventConfig;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.single.SingleEvent;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EventUtils {
    public static final String KEY_PREFIX = "com.vivo.analytics.";
    public static final String KEY_EVENT_CONFIG = KEY_PREFIX + "event_config";
    public static final String KEY_PARAM_LENGTH = KEY_PREFIX + "param_length";
    public static final String KEY_PARAM_JSON = KEY_PREFIX + "param_json";

    // -------------------------------- about Event ------------------------------------
    public static boolean shouldDelayUpload(Event event) {
        // Without an EventConfig tag the origin type decides: true only for ORIGIN_TYPE_DELAY
        // (11). With a tag, the result is whatever eventConfig.shouldReport(event) returns.
        EventConfig eventConfig = getEventConfig(event);
        if (eventConfig == null) {
            return event.getOriginType() == Event.ORIGIN_TYPE_DELAY;
        }
        return eventConfig.shouldReport(event);
    }

    public static void markProcessed(Event event) {
        event.setProcessed();
    }

    public static boolean isSampled(Event event) {
        // An event with no EventConfig tag is never treated as sampled.
        EventConfig eventConfig = getEventConfig(event);
        if (eventConfig == null) {
            return false;
        }
        // The upload passes this on as forceNetwork: a flow-limit whitelisted event is sent
        // whatever the network limit. EventConfig has no sampling setting of its own.
        return eventConfig.isFlowLimitWhite();
    }

    public static boolean isFlowLimitWhite(Event event) {
        EventConfig eventConfig = getEventConfig(event);
        return eventConfig != null && eventConfig.isFlowLimitWhite();
    }

    public static boolean isForbid(Event event) {
        EventConfig eventConfig = getEventConfig(event);
        return eventConfig != null && eventConfig.isForbid();
    }

    public static String describeEvent(Event event) {
        boolean isNullEvent = (event == null);
        return isNullEvent ? "NULL Event!" :
            "{eventId:" + event.getEventId() + ",eventTime:" + event.getCreateTime() + "}";
    }

    /**
     * Entries are concatenated without separators, e.g. Events(size=2)[{eventId:a,eventTime:5}NULL
     * Event!]; a null or empty list gives a fixed message.
     */
    public static String describeEvents(List<Event> eventList) {
        boolean isValid = eventList != null && !eventList.isEmpty();
        if (!isValid) {
            return "Empty Event list!";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Events(size=").append(eventList.size()).append(")[");
        for (Event event : eventList) {
            builder.append(describeEvent(event));
        }
        builder.append("]");
        return builder.toString();
    }

    public static Map<String, String> getExtParams(Event event) {
        return event.getExtParamsInternal();
    }

    /**
     * Returns the live params map, so edits change the event; it may be the immutable empty map
     * for an event created without params.
     */
    public static Map<String, String> getParams(Event event) {
        return event.getParamsInternal();
    }

    public static int getEventIdValue(Event event) {
        return event != null ? event.getId() : -1;
    }

    public static JSONObject getParamJson(Event event) {
        return (JSONObject) event.getTag(KEY_PARAM_JSON);
    }

    /**
     * setTag drops null, so passing a null paramJson leaves any earlier JSON tag in place.
     */
    public static void setParamJson(String eventId, Event event, JSONObject paramJson) {
        event.setTag(KEY_PARAM_JSON, paramJson);
    }

    public static EventConfig getEventConfig(Event event) {
        return (EventConfig) event.getTag(KEY_EVENT_CONFIG);
    }

    /**
     * A null config is ignored by setTag, so an earlier config stays attached.
     */
    public static void setEventConfig(Event event, EventConfig config) {
        event.setTag(KEY_EVENT_CONFIG, config);
    }

    /**
     * Returns 0 when no length tag was set; otherwise the stored Integer is unboxed.
     */
    public static int getParamLength(Event event) {
        Object lengthTag = event.getTag(KEY_PARAM_LENGTH);
        if (lengthTag == null) {
            return 0;
        }
        return (Integer) lengthTag;
    }

    public static void setParamLength(Event event, int length) {
        event.setTag(KEY_PARAM_LENGTH, length);
    }

    public static void setEventLogId(Event event, String logId) {
        event.setLogId(logId);
    }

    public static void setEventForeground(Event event, boolean isForeground) {
        event.setForeground(isForeground);
    }

    /**
     * Only the id, start time, duration and the live params map carry over; tags, identifiers, log
     * id and network fields are not passed to the MonitorEvent constructor.
     */
    public static MonitorEvent toMonitorEvent(SingleEvent singleEvent) {
        return new MonitorEvent(singleEvent.getEventId(),
                            singleEvent.getStartTime(),
                            singleEvent.getDuration(),
                            singleEvent.getParamsInternal());
    }

    public static void setUserId(Event event, String userId) {event.setUserId(userId);}

    public static void setOriginType(Event event, int originType) {
        event.setOriginType(originType);
    }

    public static void setNetType(Event event, String netType) {
        event.setNetType(netType);
    }

    public static void setNetName(Event event, String netName) {
        event.setNetName(netName);
    }

    // -------------------------------- about ReportConfig ------------------------------------
    public static boolean needsDelay(Event event, int preUploadType, ReportConfig reportConfig) {
        // Decision order: an immediate upload never waits; otherwise no usable network means wait;
        // then an EventConfig with netLimitType other than -1 decides via isNetLimitOn, and
        // without one the report-wide imdNetType must equal 1 to wait. E.g. delayed upload,
        // network up, no config tag, imdNetType 1 gives true.
        if (preUploadType == Event.UPLOAD_TYPE_IMMEDIATE) {
            return false;
        }
        if (!NetworkUtils
            .isNetworkAvailable(reportConfig.getNoNetReport())) {
            return true;
        }

        EventConfig eventConfig = getEventConfig(event);
        boolean hasConfig = eventConfig != null &&
                        (eventConfig.getNetLimitType() != -1);
        if (!hasConfig) {
            return reportConfig.getImdNetType() == 1 ;
        }
        return eventConfig.isNetLimitOn();
    }

    public static int getEventLimit(String eventId, ReportConfig config) {
        // Returns the event's configured retry count capped at 30, or 0 when the ReportConfig has
        // no entry for the id; callers treat the result as minutes of random delay.
        int eventRetryCount = 0;
        EventConfig eventConfig = config.getEventConfig(eventId);
        if (eventConfig != null) {
            eventRetryCount = eventConfig.getRetryCount();
            if (eventRetryCount > 30) {
                eventRetryCount = 30;
            }
        }
        return eventRetryCount;
    }

    public static long getMaxRandomDelayByEventList(List<Event> events,
                                                    ReportConfig reportConfig) {
        int maxEventLimitMinute = 0;
        // A missing config or list yields randomDelayMillis(0), which is 0.
        if (reportConfig == null || events == null) {
            return randomDelayMillis(maxEventLimitMinute);
        }
        int eventLimitMinute = 0;
        for (Event event : events) {
            eventLimitMinute = getEventLimit(event.getEventId(), reportConfig);
            if (eventLimitMinute > maxEventLimitMinute) {
                maxEventLimitMinute = eventLimitMinute;
            }
        }
        return randomDelayMillis(maxEventLimitMinute);
    }

    public static long getMaxRandomDelayForEvents(List<EventEntity> events,
                                                  ReportConfig reportConfig) {
        int eventLimitMinute = 0, maxEventLimitMinute = 0;
        // Same as getMaxRandomDelayByEventList but for cached EventEntity rows; e.g. retry counts
        // 5, 45 and 12 give max(5, 30, 12) = 30 minutes.
        if (reportConfig != null && events != null) {
            for (EventEntity event : events) {
                eventLimitMinute = getEventLimit(event.getEventId(), reportConfig);
                if (eventLimitMinute > maxEventLimitMinute) {
                    maxEventLimitMinute = eventLimitMinute;
                }
            }
        }
        return randomDelayMillis(maxEventLimitMinute);
    }

    public static long randomDelayMillis(int bound) {
        // Zero or negative bounds mean no delay, which also keeps nextInt from being called with a
        // non-positive bound, where it would throw.
        if (0 >= bound) {
            return 0L;
        }
        long millisFromMinute = TimeUnit.MINUTES.toMillis(bound);
        // Uniform in [0, bound minutes in ms); for bounds up to the 30-minute cap that is below
        // 1,800,000, well inside int range, so the cast keeps the value. A new Random is created
        // on each call.
        long randomVal = new Random().nextInt((int)millisFromMinute);
        return randomVal;
    }

    public interface EventCodes {
        int FLAG_PROCESSED = 0;
        int FLAG_KEEP_PARAMS = 1;
        int FLAG_APPEND_SOURCE = 2;
    }
}
