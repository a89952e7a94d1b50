/*
 * Declares helpers that copy values into a String map or a JSONObject. Every add and put returns
 * the builder, so a request's parameters can be assembled in one chained expression. toJson turns
 * a finished map into JSON.
 */
package com.vivo.analytics.params;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fills parameter maps and JSON objects, skipping empty keys and values; the add and put methods
 * return the builder for chaining.
 */
public interface ParamsBuilder {
    ParamsBuilder addParam(Map<String, String> params, String key, String value);

    ParamsBuilder addPrefixedParam(Map<String, String> params, String key, String value, String prefix);

    /**
     * The entry forms take a getter result from IdentifierRegistry directly, key and value
     * together.
     */
    ParamsBuilder addEntry(Map<String, String> params, Map.Entry<String, String> entry);

    ParamsBuilder addPrefixedEntry(Map<String, String> params, Map.Entry<String, String> entry, String prefix);

    /**
     * Copies params into cache; the target comes first here, as in the other adders.
     */
    ParamsBuilder addAll(Map<String, String> cache, Map<String, String> params);

    JSONObject toJson(Map<String, String> params);

    ParamsBuilder putJsonString(JSONObject params, String key, String value);

    ParamsBuilder putJsonLong(JSONObject params, String key, long value);

    ParamsBuilder putJsonInt(JSONObject params, String key, int value);

    ParamsBuilder putJsonEntry(JSONObject params, Map.Entry<String, String> entry);

    /**
     * Nests a whole object under key, unlike putJsonAll, which spreads a map's pairs into params.
     */
    ParamsBuilder putJsonObject(JSONObject container, String key, JSONObject params);

    ParamsBuilder putJsonAll(JSONObject params, Map<String, String> source);
}
