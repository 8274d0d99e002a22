/*
 * Gson adapter that turns one JSON event object into a MapEvent. Each numeric and boolean field is
 * read through two null-tolerant helpers, while the timestamp is handed to the surrounding Gson
 * context.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Builds a MapEvent from one entry of a trip result's events; the type comes from the numeric
 * event_type. Missing numbers read as 0 and missing flags as false.
 */
public class MapEventDeserializer implements JsonDeserializer<MapEvent> {
    @Override
    public MapEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject o = json.getAsJsonObject();
        // The timestamp goes through the context, so whatever Date adapter that Gson instance has
        // registered does the parsing.
        Date ts = context.deserialize(o.get("ts"), Date.class);
        // Float and int arguments are narrowed from the helper's double (an event_type of 3.0
        // becomes 3), and the whole JSON object is passed as the last argument.
        return new MapEvent(ts, number(o, "lat"), number(o, "lon"), number(o, "value"),
                number(o, "speed_kmh"), number(o, "speed_limit_kmh"), flag(o, "is_severe"),
                flag(o, "is_harsh"), flag(o, "is_minor"), (float) number(o, "duration_sec"),
                (float) number(o, "speed_delta_kmh"), (float) number(o, "duration_for_speed_delta_sec"),
                (float) number(o, "turn_dps"), (int) number(o, "event_type"), o);
    }

    private static double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key and an explicit JSON null both yield 0; a present non-numeric value makes
        // getAsDouble throw.
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // The order of the checks matters: getAsBoolean is reached only for a present, non-null
        // element.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
