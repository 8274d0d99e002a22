/*
 * Writes a Date as a JSON string using the shared formatter in TimeZoneUtils, so the output
 * pattern and zone follow that formatter.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.util.TimeZoneUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Serializes a single java Date to a json ISO8601 string
 */
public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(TimeZoneUtils.ISO_8610_DateFormat.format(date));
    }
}
