/*
 * Checks that Gson, with DateDeserializer registered for Date, reads four server date patterns as
 * UTC instants and gives null for text it cannot parse.
 */
package com.talvario.sdk.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Date;

public class DateDeserializerTest {
    private final Gson mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    @Test
    public void readsEachServerPatternAsUtcAndKeepsTheTime() {
        assertEquals(1700000000000L, mGson.fromJson("\"2023-11-14T22:13:20Z\"", Date.class).getTime());
        assertEquals(1700000000000L, mGson.fromJson("\"2023-11-14T22:13:20\"", Date.class).getTime());
        assertEquals(1700000000000L, mGson.fromJson("\"2023-11-14 22:13:20\"", Date.class).getTime());
        // A bare date is midnight UTC: 22:13:20 is 80000 s, and 1700000000000 − 80000000 ms =
        // 1699920000000.
        assertEquals(1699920000000L, mGson.fromJson("\"2023-11-14\"", Date.class).getTime());
    }

    @Test
    public void unreadableDateGivesNull() {
        assertNull(mGson.fromJson("\"next tuesday\"", Date.class));
    }
}
