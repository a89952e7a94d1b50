/*
 * Builds config warnings that gather per-type parameter problems for one app's config snapshot and
 * persist them as JSON through WarnPersistence. createWithConfig returns a no-op warn when
 * disabled. Otherwise it returns a ConfigWarnRecord that captures the appId, its creation time and
 * the config's byte size. Callers add problems with addParam. toJsonString folds them into one
 * JSON object whose exception field holds a JSON array string, and toEvents later turns each
 * stored record back into a WarnEvent under the same event id.
 */
package com.vivo.analytics.warn2;

import android.text.TextUtils;

import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.Warn;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn.WarnEvent;
import com.vivo.analytics.warn.WarnPersistence;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigWarnFactory {

    public static final String TAG = "ConfigWarns";

    @Deprecated
    public static ConfigWarn create(WarnEmitter emitter) {
        // Passes an empty appId and no config, so configSize is 0 and the record is never reported
        // as oversized.
        return new ConfigWarnRecord(emitter, "", null);
    }

    /**
     * When enabled is false, the returned warning drops every parameter and its commit returns false.
     * Otherwise one record is built per config snapshot.
     */
    public static ConfigWarn createWithConfig(WarnEmitter emitter, String appId, JSONObject config, boolean enabled) {
        if (!enabled) {
            return new NoOpConfigWarn();
        }
        return new ConfigWarnRecord(emitter, appId, config);
    }

    public interface ConfigWarn extends Warn {

        /**
         * 增加错误异常
         */
        ConfigWarn addParam(int type, String key, String exception);
    }

    public static class NoOpConfigWarn implements ConfigWarn {

        @Override
        public ConfigWarn addParam(int type, String key, String exception) {
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            return Collections.emptyList();
        }

        @Override
        public boolean commit() {
            return false;
        }
    }

    public static class ConfigWarnRecord extends WarnPersistence implements ConfigWarn {

        public static final int TYPE_MISSING = 1;
        public static final int TYPE_PARSE_ERROR = 2;
        public static final int TYPE_OUT_OF_RANGE = 3;
        /**
         * 1 MiB, or 1048576 bytes; buildWarnEvent reports config_size_ex only for sizes strictly
         * above it.
         */
        public static final int MAX_CONFIG_SIZE = 1024 * 1024;
        public String configAppId;
        public long updateTime;
        public int configSize;
        /**
         * Problems are grouped by type, then by key; a key repeated within one type keeps only its
         * last exception.
         */
        public Map<Integer, Map<String, String>> paramsByType;

        public ConfigWarnRecord(WarnEmitter emitter, String appId, JSONObject config) {
            super(emitter, false, appId, "00008|065");
            paramsByType = new HashMap<>();
            configAppId = appId;
            updateTime = System.currentTimeMillis();
            // A null config and one with empty text both give configSize 0. Otherwise the size is
            // the byte length in the default charset, e.g. {"a":1} gives 7; if encoding throws,
            // the size stays 0.
            String config2 = config != null ? config.toString() : "";
            if (TextUtils.isEmpty(config2)) {
                configSize = 0;
            } else {
                int configSize0 = 0;
                try {
                    configSize0 = config2.getBytes(Charset.defaultCharset()).length;
                } catch (Exception e) {
                    Logger.error(TAG, "getBytes Exception!");
                }
                configSize = configSize0;
            }
        }

        /**
         * exception is added only when non-empty and config_size_ex only above MAX_CONFIG_SIZE, so
         * a 2000000-byte config adds it and a 500-byte one does not.
         */
        private WarnEvent buildWarnEvent(String appId, long updateTime, String excepton, int configSize) {
            HashMap<String, String> params = new HashMap<>(4);
            params.put("appId", appId);
            params.put("update_time", String.valueOf(updateTime));
            if (!TextUtils.isEmpty(excepton)) {
                params.put("exception", excepton);
            }
            if (configSize > MAX_CONFIG_SIZE) {
                params.put("config_size_ex", String.valueOf(configSize));
            }
            return WarnEvent.create("00008|065", params);
        }

        @Override
        public List<Event> toEvents(List<StoredRecord> records) {
            final int size = records.size();
            final List<Event> events = new ArrayList<>(size);
            for (StoredRecord record : records) {
                try {
                    // Missing fields fall back to appId "0", update_time 0, an empty exception and
                    // size 0, and the last two then leave their params out. Content that is not
                    // valid JSON is logged and skipped, so the result can be shorter than the
                    // input.
                    final JSONObject json = new JSONObject(record.getContent());
                    String appId = json.optString("appId", "0");
                    long updateTime = json.optLong("update_time", 0);
                    String exception = json.optString("exception", "");
                    int configSize = json.optInt("config_size_ex", 0);
                    events.add(buildWarnEvent(appId, updateTime, exception, configSize));
                } catch (Throwable t) {
                    Logger.error(TAG, "toWarnEvent Exception!");
                }
            }
            return events;
        }

        @Override
        public ConfigWarn addParam(int type, String key, String exception) {
            // Creates the inner map on a type's first use; addParam(2, "k", "a") then addParam(2,
            // "k", "b") leaves {k=b} under type 2.
            Map<String, String> p = paramsByType.get(type);
            if (p == null) {
                p = new HashMap<>();
                paramsByType.put(type, p);
            }
            p.put(key, exception);
            return this;
        }

        @Override
        public String toJsonString() {
            final JSONArray configArray = new JSONArray();
            // Each type becomes one object of its key/exception pairs plus ex_type, e.g. {2={k=b}}
            // gives [{"k":"b","ex_type":2}]; a param key named ex_type is overwritten by the type.
            for (Map.Entry<Integer, Map<String, String>> param : paramsByType.entrySet()) {
                int type = param.getKey();
                Map<String, String> value = param.getValue();
                try {
                    JSONObject singleConfig = new JSONObject(value);
                    singleConfig.put("ex_type", type);
                    configArray.put(singleConfig);
                } catch (Throwable t) {
                    Logger.error(TAG, "toJsonString Exception 1!");
                }

            }
            // The array is stored as a string, not as nested JSON, which is why toEvents reads
            // exception with optString. config_size_ex is always written here; the oversize filter
            // runs only when events are built.
            final String exception = configArray.toString();
            JSONObject json = new JSONObject();
            try {
                json.put("appId", configAppId);
                json.put("update_time", updateTime);
                json.put("exception", exception);
                json.put("config_size_ex", configSize);
            } catch (Throwable t) {
                Logger.error(TAG, "toJsonString Exception 2!");
            }
            return json.toString();
        }
    }
}
