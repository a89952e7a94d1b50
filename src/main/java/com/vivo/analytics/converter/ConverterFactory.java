/*
 * Picks a Converter by type. Types 0, 1 and 2 share a DefaultConverter built with the given mode.
 * Any other type gets an inline Converter whose every method throws UnsupportedException naming
 * that method, so callers that pass an unknown type fail on first use rather than at creation.
 */
package com.vivo.analytics.converter;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.exception.UnsupportedException;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.settings.ReportConfig;

import java.util.List;

import org.json.JSONObject;

public class ConverterFactory {
    /**
     * Returns a new instance on each call; mode reaches only DefaultConverter and is ignored for
     * unknown types.
     */
    public static Converter create(int type, int mode) {
        Converter converter;
        switch (type) {
            case 0:
            case 1:
            case 2:
                // The type value itself is not passed on, so types 0, 1 and 2 yield converters
                // configured only by mode.
                converter = new DefaultConverter(mode);
                break;
            default:
                // Unknown types get a converter that rejects every call.
                converter = new Converter() {

                    @Override
                    public EventEntity getSessionEntity(IdentifierRegistry registry, ReportConfig config) {
                        throw new UnsupportedException("getSessionEntity()");
                    }

                    @Override
                    public EventEntity getEventEntity(Event event, int slot, IdentifierRegistry registry, ReportConfig config) {
                        throw new UnsupportedException("getEventEntity()");
                    }

                    @Override
                    public List<EventEntity> getEventEntities(List<Event> list, int slot, IdentifierRegistry registry, ReportConfig config) {
                        // The list-based methods throw too instead of returning an empty list, so
                        // even an empty input list fails for an unknown type.
                        throw new UnsupportedException("getEventEntities()");
                    }

                    @Override
                    public JSONObject getEventJson(Event event, IdentifierRegistry registry, ReportConfig config) {
                        throw new UnsupportedException("getEventJson()");
                    }

                    @Override
                    public JSONObject getEntityJson(List<EventEntity> list, EventEntity eventEntity, IdentifierRegistry registry, ReportConfig config) {
                        throw new UnsupportedException("getEntityJson()");
                    }

                    @Override
                    public JSONObject getEventsJson(List<Event> list, List<EventEntity> entities, IdentifierRegistry registry, ReportConfig config) {
                        throw new UnsupportedException("getEventsJson()");
                    }
                };
                break;
        }
        return converter;
    }
}
