/*
 * Turns analytics events and session data into stored EventEntity records, and turns stored
 * entities back into JSON, leaving the shaping of that JSON to subclasses through buildEntityJson
 * and buildJson. On the write side, getSessionEntity and getEventEntity build a JSON payload, fill
 * an entity from EventEntity.obtain() and pass it through markEntity, and getEventEntities repeats
 * getEventEntity over a list. On the read side, getCommonParams and parseEntityJson first run the
 * stored entity through prepareEntity and then parse its data. Most JSON and marking failures are
 * caught and logged rather than thrown, with stack traces only when Logger.STACK_TRACE is set.
 */
package com.vivo.analytics.converter;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.params.LogKeys;
import com.vivo.analytics.settings.ReportConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getEventJson, getEntityJson and getEventsJson are called or required by Converter but not
 * defined in this class.
 */
public abstract class BaseConverter implements Converter, LogKeys {
    public static final String TAG = "BaseConverter";

    /**
     * Read-side hook run before stored data is parsed; it returns the same entity unchanged, and
     * being final it cannot be replaced by a subclass.
     */
    public final EventEntity prepareEntity(Context context, EventEntity entity) {
        return entity;
    }

    // The encrypt flag is not applied here; the entity is only marked with flag 1.
    public EventEntity markEntity(Context context, EventEntity entity, boolean encrypt) {
        entity.setFlags(1, 0);
        return entity;
    }

    @Override
    public EventEntity getSessionEntity(IdentifierRegistry registry, ReportConfig config) {
        // A flag mask of 0 makes buildCommonJson skip identifier params, so the session payload
        // holds only common, app and extra params.
        JSONObject commonJson = buildCommonJson(registry, config, 0);
        JSONObject sessionJson = new JSONObject();
        try {
            sessionJson.put("common", commonJson);
        } catch (JSONException e) {
            if (Logger.STACK_TRACE) {
                Logger.error(TAG, "getSessionEntity Exception: ", e);
            } else {
                Logger.error(TAG, "getSessionEntity Exception: " + e.getMessage());
            }
        }
        String data = sessionJson.toString();
        if (Logger.DEBUG) {
            Logger.debug(TAG, "getSessionEntity(): " + data);
        }
        EventEntity entity = EventEntity.obtain();
        // Session records use a fixed event id, slot -1 and type 2, while getEventEntity uses the
        // event's id, the caller's slot and type 1.
        entity.setEventId("0000|000");
        entity.setSlot(-1);
        entity.setData(data);
        entity.setType(2);
        entity.setTime(System.currentTimeMillis());
        // Size is the byte length of the JSON in the platform default charset; for example, a
        // 40-character ASCII payload gives 40.
        entity.setSize(data.getBytes(Charset.defaultCharset()).length);
        entity.setOriginType(11);
        entity.setIdentifiers(config.getIdentifiers());
        EventEntity result = entity;
        // If markEntity throws, the unmarked entity is still returned with its data and flags
        // kept, so a session record is always produced.
        try {
            result = markEntity(registry.getContext(), entity, config.isEncryptEnable());
        } catch (Exception e) {
            result = entity;
            result.setData(data);
            result.setFlags(entity.getFlags(), 0);
            if (Logger.STACK_TRACE) {
                Logger.error(TAG, "encryptEntity Exception: ", e);
            } else {
                Logger.error(TAG, "encryptEntity Exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Takes the first non-zero identifier mask from entity, then fallbackEntity, else the owner
     * identifiers; for example, entity 0 and fallback 6 give 6, and both 0 or both null give
     * config.getOwnerIdentifiers().
     */
    public int resolveEntityIdentifiers(EventEntity entity, EventEntity fallbackEntity, ReportConfig config) {
        int identifiers = entity != null ? entity.getIdentifiers() : 0;
        if (identifiers == 0 && fallbackEntity != null) {
            identifiers = fallbackEntity.getIdentifiers();
        }
        return identifiers == 0 ? config.getOwnerIdentifiers() : identifiers;
    }

    /**
     * Uses the oversea mask when the config region is oversea; a null event or a zero mask yields
     * the owner identifiers.
     */
    public int resolveIdentifiers(Event event, ReportConfig config) {
        int identifiers = 0;
        if (event != null) {
            identifiers = !config.isOverseaRegion() ? event.getIdentifiers() : event.getOverseaIdentifiers();
        }
        return identifiers == 0 ? config.getOwnerIdentifiers() : identifiers;
    }

    @Override
    public EventEntity getEventEntity(Event event, int slot, IdentifierRegistry registry, ReportConfig config) {
        JSONObject eventJson;
        // A parameter JSON already held by the event wins over one built by getEventJson.
        if (EventUtils.getParamJson(event) != null) {
            eventJson = EventUtils.getParamJson(event);
        } else {
            eventJson = getEventJson(event, registry, config);
        }
        // Keys in the registry's identifier-flag map are stripped from v_com, and v_com is dropped
        // once empty; for example, v_com {a, b} with flag key a leaves {b}, and with keys a and b
        // it is removed.
        if (eventJson != null && eventJson.has("v_com")) {
            try {
                JSONObject valueCommon = eventJson.getJSONObject("v_com");
                if (valueCommon != null) {
                    for (String key : registry.getIdentifierFlags().keySet()) {
                        if (valueCommon.has(key)) {
                            valueCommon.remove(key);
                        }
                    }
                    if (valueCommon.length() <= 0) {
                        eventJson.remove("v_com");
                    }
                }
            } catch (JSONException e) {
                if (Logger.STACK_TRACE) {
                    Logger.error(TAG, "getEventEntity Exception: ", e);
                } else {
                    Logger.error(TAG, "getEventEntity Exception: " + e.getMessage());
                }
            }
        }
        EventEntity eventEntity = null;
        EventEntity entity = null;
        // A null JSON leaves entity null, so the method returns null and getEventEntities skips
        // the event.
        if (eventJson != null) {
            entity = EventEntity.obtain();
            String data = eventJson.toString();
            entity.setData(data);
            entity.setEventId(event.getEventId());
            entity.setType(1);
            entity.setTime(event.getCreateTime());
            entity.setSize(data.getBytes(Charset.defaultCharset()).length);
            entity.setOriginType(event.getOriginType());
            entity.setSlot(slot);
            // Unlike resolveIdentifiers, a zero mask is stored as is and not replaced by the owner
            // identifiers.
            entity.setIdentifiers(!config.isOverseaRegion() ? event.getIdentifiers() : event.getOverseaIdentifiers());
            entity.setFlags(1, 0);
        }
        if (entity != null) {
            try {
                // Mode 0 follows config.isEncryptEnable(), mode 1 forces encryption, and any other
                // mode starts unencrypted.
                int encryptedMode = event.getEncryptedMode();
                boolean encrypt = false;
                if (encryptedMode == 0) {
                    encrypt = config.isEncryptEnable();
                } else if (encryptedMode == 1) {
                    encrypt = true;
                }
                // Identifier bit 4 with a policy key present forces encryption.
                if (!encrypt && (resolveIdentifiers(event, config) & 4) != 0
                        && !TextUtils.isEmpty(registry.getUserId(config.getAppId()))) {
                    encrypt = true;
                }
                // If marking throws, eventEntity stays null and the event is dropped, unlike
                // getSessionEntity, which keeps the unmarked entity.
                eventEntity = markEntity(registry.getContext(), entity, encrypt);
            } catch (Exception e) {
                if (Logger.STACK_TRACE) {
                    Logger.error(TAG, "encryptEntity Exception:", e);
                } else {
                    Logger.error(TAG, "encryptEntity Exception:" + e.getMessage());
                }
            }
        }
        return eventEntity;
    }

    @Override
    public final List<EventEntity> getEventEntities(List<Event> list, int slot, IdentifierRegistry registry, ReportConfig config) {
        // The result holds only events that produced an entity, so it can be shorter than list; a
        // null list throws here.
        ArrayList<EventEntity> entities = new ArrayList<>(list.size());
        for (Event event : list) {
            EventEntity eventEntity = getEventEntity(event, slot, registry, config);
            if (null != eventEntity) {
                entities.add(eventEntity);
            }
        }
        return entities;
    }

    public JSONObject buildCommonJson(IdentifierRegistry registry, ReportConfig reportConfig, int identifierFlags) {
        // Entries are added to the map returned by registry.getCommonParams() before it is turned
        // into JSON.
        Map<String, String> commonParams = registry.getCommonParams();
        String customPackageName = reportConfig.getCustomPackageName();
        if (!TextUtils.isEmpty(customPackageName)) {
            commonParams.put("app_package", customPackageName);
        }
        // Identifier params are added only for a non-zero flag mask, with the id transform setting
        // taken from the config.
        if (identifierFlags != 0) {
            registry.getParamsBuilder().addAll(commonParams, registry.getIdentifierParams(identifierFlags, reportConfig.isIdTransformEnabled(), true));
        }
        // appId and the registry's entry for that app id are added before the map is converted to
        // the JSON object.
        JSONObject json = registry.getParamsBuilder().addParam(commonParams, "appId", reportConfig.getAppId()).addEntry(commonParams, registry.getParamEntry(reportConfig.getAppId())).toJson(commonParams);
        Map<String, String> extCommonParams = registry.getExtraParams();
        // Extra params go under a nested ext_com object, and only when there is at least one.
        if (extCommonParams.size() > 0) {
            registry.getParamsBuilder().putJsonObject(json, "ext_com", registry.getParamsBuilder().toJson(extCommonParams));
        }
        return json;
    }

    /**
     * Subclass hook that shapes a stored event's JSON from the prepared entity and a related
     * entity; parseEntityJson calls it.
     */
    public abstract JSONObject buildEntityJson(JSONObject json, EventEntity entity, EventEntity relatedEntity, IdentifierRegistry identifierRegistry, ReportConfig reportConfig);

    /**
     * Subclass hook that adjusts a stored common object; getCommonParams calls it when the stored
     * data has a common key.
     */
    public abstract JSONObject buildJson(JSONObject json, EventEntity entity, IdentifierRegistry identifierRegistry, ReportConfig reportConfig);

    /**
     * Reuses the common block stored in the entity's data, as getSessionEntity writes it, and
     * otherwise builds a fresh one; a failed prepareEntity also leads to a fresh one.
     */
    public JSONObject getCommonParams(EventEntity eventEntity, IdentifierRegistry registry, ReportConfig reportConfig, int identifierFlags) {
        JSONObject commonJson = null;
        EventEntity decrypted;
        try {
            decrypted = prepareEntity(registry.getContext(), eventEntity);
        } catch (Exception e) {
            if (Logger.STACK_TRACE) {
                Logger.error(TAG, "decryptEntity Exception: ", e);
            } else {
                Logger.error(TAG, "decryptEntity Exception: " + e.getMessage());
            }
            decrypted = null;
        }
        if (null != decrypted) {
            try {
                JSONObject storedJson = new JSONObject(decrypted.getData());
                if (storedJson.has("common")) {
                    commonJson = storedJson.getJSONObject("common");
                    commonJson = buildJson(commonJson, decrypted, registry, reportConfig);
                } else {
                    commonJson = buildCommonJson(registry, reportConfig, identifierFlags);
                }
            } catch (Exception e) {
                if (Logger.STACK_TRACE) {
                    Logger.error(TAG, "getCommonParams Exception:", e);
                } else {
                    Logger.error(TAG, "getCommonParams Exception:" + e.getMessage());
                }
            }
        } else {
            commonJson = buildCommonJson(registry, reportConfig, identifierFlags);
        }
        return commonJson;
    }

    /**
     * Returns null for a null entity, a failed prepare, empty data, or any Throwable from parsing
     * or buildEntityJson, which is logged.
     */
    public JSONObject parseEntityJson(EventEntity eventEntity, EventEntity relatedEntity, IdentifierRegistry registry, ReportConfig reportConfig) {
        JSONObject entityJson = null;
        if (eventEntity != null) {
            EventEntity decrypted;
            try {
                decrypted = prepareEntity(registry.getContext(), eventEntity);
            } catch (Exception e) {
                if (Logger.STACK_TRACE) {
                    Logger.error(TAG, "decryptEntity Exception:", e);
                } else {
                    Logger.error(TAG, "decryptEntity Exception:" + e.getMessage());
                }
                decrypted = null;
            }
            if (decrypted == null) {
                return null;
            }
            String json = decrypted.getData();
            if (!TextUtils.isEmpty(json)) {
                try {
                    entityJson = buildEntityJson(new JSONObject(json), decrypted, relatedEntity, registry, reportConfig);
                } catch (Throwable th) {
                    if (Logger.STACK_TRACE) {
                        Logger.error(TAG, "getEntityJson Exception:", th);
                    } else {
                        Logger.error(TAG, "getEntityJson Exception:" + th.getMessage());
                    }
                }
            }
        }
        return entityJson;
    }
}
