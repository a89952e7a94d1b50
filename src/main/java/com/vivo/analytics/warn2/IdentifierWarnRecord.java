/*
 * Records which of three device identifiers, oaid, vaid and aaid, are present, and persists the
 * result through WarnPersistence as JSON booleans. setFlags fills the flags, toJsonString writes
 * them, and toEvents later rebuilds one WarnEvent per stored record. In the event, presence is
 * shown by the key alone: each present identifier adds its name with an empty value, and absent
 * ones are left out.
 */
package com.vivo.analytics.warn2;

import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn.WarnEvent;
import com.vivo.analytics.warn.WarnPersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.util.text.StringUtils;

/**
 * 身份标识异常记录.
 */
public class IdentifierWarnRecord extends WarnPersistence {

    public static final String TAG = "IdentifierWarn";

    /**
     * 标识名OAID
     */
    public static final String KEY_OAID = "oaid";

    /**
     * 标识名VAID
     */
    public static final String KEY_VAID = "vaid";

    /**
     * 标识名AAID
     */
    public static final String KEY_AAID = "aaid";

    /**
     * 是否存在OAID
     */
    public boolean hasOaid = false;

    /**
     * 是否存在VAID
     */
    public boolean hasVaid = false;

    /**
     * 是否存在AAID
     */
    public boolean hasAaid = false;

    public IdentifierWarnRecord(WarnEmitter emitter) {
        super(emitter, true, "0", "00010|065");
    }

    /**
     * With oaid true, vaid false and aaid true the params are {oaid="", aaid=""}; all false gives
     * an empty map.
     */
    private WarnEvent buildEvent(final boolean hasOaid, final boolean hasVaid, final boolean hasAaid) {
        final Map<String, String> params = new HashMap<>(4);
        if (hasOaid) {
            params.put(KEY_OAID, "");
        }
        if (hasVaid) {
            params.put(KEY_VAID, "");
        }
        if (hasAaid) {
            params.put(KEY_AAID, "");
        }
        return WarnEvent.create("00010|065", params);
    }

    public static IdentifierWarnRecord create() {
        // Uses the WarnEmitter singleton; all flags stay false until setFlags is called.
        final IdentifierWarnRecord warn = new IdentifierWarnRecord(WarnEmitter.getInstance());
        return warn;
    }

    /**
     * toJsonString reads these fields when it runs, so setFlags must come before the record is
     * persisted.
     */
    public IdentifierWarnRecord setFlags(final boolean hasOaid, final boolean hasVaid, final boolean hasAaid) {
        this.hasOaid = hasOaid;
        this.hasVaid = hasVaid;
        this.hasAaid = hasAaid;
        return this;
    }

    @Override
    public List<Event> toEvents(List<StoredRecord> records) {
        final int size = records.size();
        final List<Event> warnEvents = new ArrayList<>(size);
        for (StoredRecord record : records) {
            try {
                final JSONObject json = new JSONObject(record.getContent());
                // A missing key counts as false. Content that is not JSON is logged and that
                // record is skipped.
                final boolean oaid = json.optBoolean(KEY_OAID, false);
                final boolean vaid = json.optBoolean(KEY_VAID, false);
                final boolean aaid = json.optBoolean(KEY_AAID, false);
                warnEvents.add(buildEvent(oaid, vaid, aaid));
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    Logger.errorWithCause(TAG, "toWarnEvent Exception:", e);
                } else {
                    StringUtils.logExceptionTo(e, StringUtils.newBuilder("toWarnEvent Exception: "), TAG);
                }
            }
        }
        return warnEvents;
    }

    @Override
    public String toJsonString() {
        final JSONObject json = new JSONObject();
        try {
            json.put(KEY_OAID, hasOaid);
            json.put(KEY_VAID, hasVaid);
            json.put(KEY_AAID, hasAaid);
        } catch (Exception e) {
            if (Logger.debugEnabled) {
                Logger.errorWithCause(TAG, "toJsonString Exception", e);
            } else {
                StringUtils.logExceptionTo(e, StringUtils.newBuilder("toJsonString Exception: "), TAG);
            }
        }
        return json.toString();
    }
}
