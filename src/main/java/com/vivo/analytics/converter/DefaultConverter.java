/*
 * Serializes events and stored rows into upload JSON. getEventJson builds one live event.
 * getEntityJson and getEventsJson assemble a whole body and choose one identifier mask for it: the
 * first nonzero mask from an event or row, with getEventsJson falling back to the config's owner
 * mask. The body helper wraps common and data, and yields null when common is missing. A
 * JSONException turns the object being built into null, except in buildJson, which returns
 * whatever it filled in.
 */
package com.vivo.analytics.converter;

import android.text.TextUtils;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.core.event.BaseSingleEvent;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.trace.TraceEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The converter of one event type. An event becomes
 * {event_id, event_time, event_type, log_id, nt, nn, foreground, [userid], [start_time, duration]
 * or [trace_id], params{...}, [ext{...}]}; an upload body is
 * {common{app and device params, appId, identifiers}, data[event, ...]}.
 */
public final class DefaultConverter extends BaseConverter {
    public static final String TAG = "DefaultConverter";

    /**
     * The event type whose events this converter handles.
     */
    public final int mode;

    public DefaultConverter(int mode) {
        this.mode = mode;
    }

    @Override
    public JSONObject getEventJson(Event event, IdentifierRegistry registry, ReportConfig config) {
        // A null event yields null rather than an empty object, and the body builders leave it out
        // of data.
        if (event == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(EVENT_ID, event.getEventId());
            json.put(EVENT_TIME, event.getCreateTime());
            json.put(EVENT_TYPE, event.getEventType());
            json.put(LOG_ID, event.getLogId());
            // nt, nn and userid are left out when null or empty, instead of being sent as empty
            // strings.
            putIfNotEmpty(json, NT, event.getNetType());
            putIfNotEmpty(json, NN, event.getNetName());
            json.put(FOREGROUND, event.isForeground());
            putIfNotEmpty(json, USER_ID, event.getUserId());
            // A single event adds start_time and duration, and a trace event adds trace_id; an
            // event of neither kind adds none of them.
            if (event instanceof BaseSingleEvent) {
                BaseSingleEvent single = (BaseSingleEvent) event;
                putIfNotEmpty(json, START_TIME, single.getStartTime());
                putIfNotEmpty(json, DURATION, single.getDuration());
            } else if (event instanceof TraceEvent) {
                putIfNotEmpty(json, TRACE_ID, ((TraceEvent) event).getTraceId());
            }
            // params is always written, as {} when the event has none. ext is written only when it
            // is non-empty.
            json.put(PARAMS, toJson(EventUtils.getParams(event)));
            Map<String, String> ext = EventUtils.getExtParams(event);
            if (ext != null && !ext.isEmpty()) {
                json.put(EXT, toJson(ext));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getEventJson exception: " + e.getMessage());
            return null;
        }
        return json;
    }

    @Override
    public JSONObject getEntityJson(List<EventEntity> list, EventEntity header, IdentifierRegistry registry, ReportConfig config) {
        // Only an empty list gives null here. If every row fails to parse, a body with an empty
        // data array is still built, unlike in getEventsJson.
        if (list == null || list.isEmpty()) {
            return null;
        }
        // The mask comes from the first row and the header alone; later rows do not change it.
        int identifiers = resolveEntityIdentifiers(list.get(0), header, config);
        JSONObject common = getCommonParams(header, registry, config, identifiers);
        JSONArray data = new JSONArray();
        for (EventEntity entity : list) {
            JSONObject json = parseEntityJson(entity, header, registry, config);
            if (json != null) {
                data.put(json);
            }
        }
        return body(common, data);
    }

    @Override
    public JSONObject getEventsJson(List<Event> list, List<EventEntity> entities, IdentifierRegistry registry, ReportConfig config) {
        JSONArray data = new JSONArray();
        int identifiers = 0;
        if (list != null) {
            for (Event event : list) {
                // The loop keeps trying until some event yields a nonzero mask. For example, masks
                // 0, 6 and 3 from three events settle on 6.
                if (identifiers == 0) {
                    identifiers = resolveIdentifiers(event, config);
                }
                // JSON already carried by the event takes precedence; only without it is the JSON
                // built by getEventJson.
                JSONObject json = EventUtils.getParamJson(event) != null ? EventUtils.getParamJson(event)
                        : getEventJson(event, registry, config);
                if (json != null) {
                    data.put(json);
                }
            }
        }
        // Stored rows follow the live events in data and are parsed without a session header.
        // While the mask is still 0, they may supply it.
        if (entities != null) {
            for (EventEntity entity : entities) {
                if (identifiers == 0) {
                    identifiers = resolveEntityIdentifiers(entity, null, config);
                }
                JSONObject json = parseEntityJson(entity, null, registry, config);
                if (json != null) {
                    data.put(json);
                }
            }
        }
        // With nothing to send the result is null, and no common block is built.
        if (data.length() == 0) {
            return null;
        }
        // When neither events nor rows yield a nonzero mask, the config's owner identifiers are
        // used.
        if (identifiers == 0) {
            identifiers = config.getOwnerIdentifiers();
        }
        return body(buildCommonJson(registry, config, identifiers), data);
    }

    /**
     * A stored event is sent as it was stored.
     */
    @Override
    public JSONObject buildEntityJson(JSONObject json, EventEntity entity, EventEntity relatedEntity, IdentifierRegistry identifierRegistry, ReportConfig reportConfig) {
        return json;
    }

    /**
     * A stored common block (kept without identifiers) gets the identifiers of its session row, or
     * the config's legacy ones, and the current appId of the config.
     */
    @Override
    public JSONObject buildJson(JSONObject json, EventEntity entity, IdentifierRegistry identifierRegistry, ReportConfig reportConfig) {
        try {
            int identifiers = resolveEntityIdentifiers(entity, null, reportConfig);
            // A zero mask adds no identifier params, but the appId is still written.
            if (identifiers != 0) {
                identifierRegistry.getParamsBuilder().putJsonAll(json, identifierRegistry.getIdentifierParams(identifiers,
                        reportConfig.isIdTransformEnabled(), true));
            }
            // This overwrites any appId stored in the common block with the config's current one.
            json.put(APP_ID, reportConfig.getAppId());
        } catch (JSONException e) {
            // On failure the JSON is returned as far as it got, not null.
            Logger.error(TAG, "buildJson exception: " + e.getMessage());
        }
        return json;
    }

    private JSONObject body(JSONObject common, JSONArray data) {
        // A missing common block drops the whole body, so a caller never gets data without a
        // common block.
        if (common == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        try {
            body.put(COMMON, common);
            body.put(DATA, data);
        } catch (JSONException e) {
            Logger.error(TAG, "body exception: " + e.getMessage());
            return null;
        }
        return body;
    }

    private static JSONObject toJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Null keys are skipped and null values become "", so the object never holds a
                // JSON null.
                if (entry.getKey() != null) {
                    json.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }
        return json;
    }

    private static void putIfNotEmpty(JSONObject json, String key, String value) throws JSONException {
        // null and "" are treated alike, so only non-empty values produce a key.
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }
}
