/*
 * Builds the SDK's one Gson configuration. getBuilder returns a fresh builder on each call, so a
 * caller can add adapters without touching the shared sGson, which is made once from it.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.internal.types.MapDoubleAsIntDeserializer;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * The SDK's Gson setup: snake_case field names, ISO dates, time zones, server error codes, and
 * whole numbers in untyped maps read as Long.
 */
public final class GsonHelper {
    /**
     * Created when the class loads; Gson instances are thread-safe, so every caller shares this
     * one.
     */
    private static final Gson sGson = getBuilder().create();

    private GsonHelper() {
    }

    public static GsonBuilder getBuilder() {
        // Reading and writing adapters are registered separately per type. The Map adapter matches
        // only the exact type Map<String, Object>. Field naming turns shortVehicleId into the JSON
        // key short_vehicle_id.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
                .registerTypeAdapter(TimeZone.class, new TimeZoneSerializer())
                .registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer())
                .registerTypeAdapter(new TypeToken<Map<String, Object>>() {
                }.getType(), new MapDoubleAsIntDeserializer())
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    }

    public static Gson getGson() {
        return sGson;
    }
}
