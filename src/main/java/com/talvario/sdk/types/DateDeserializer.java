/*
 * Gson deserializer that turns a JSON string into a Date by trying four patterns in order, all in
 * UTC with US locale, and returns null when none parse. Order matters because parse may stop
 * before the end of the text: "2021-05-04" fails the first three patterns and the last reads it as
 * midnight UTC.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Deprecated
    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    @Deprecated
    public static final String ISO_8601_FORMAT_NO_Z = "yyyy-MM-dd'T'HH:mm:ss";
    @Deprecated
    public static final String ISO_8601_FORMAT_WHITESPACE = "yyyy-MM-dd HH:mm:ss";
    @Deprecated
    public static final String ISO_8601_FORMAT_DATE_ONLY = "yyyy-MM-dd";


    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String s = json.getAsString();

        // A fresh formatter per attempt avoids sharing SimpleDateFormat's mutable state; the
        // quoted 'Z' is matched only as text, and the zone comes from setTimeZone.
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(s);
        } catch (ParseException e) {
            // try the next format
        }
        sdf = new SimpleDateFormat(ISO_8601_FORMAT_NO_Z, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Trailing text is ignored here, so "2021-05-04T10:20:30.5Z" fails the first pattern
            // at the dot and this pattern returns 10:20:30.
            return sdf.parse(s);
        } catch (ParseException e) {
            // try the next format
        }
        sdf = new SimpleDateFormat(ISO_8601_FORMAT_WHITESPACE, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(s);
        } catch (ParseException e) {
            // try the next format
        }
        sdf = new SimpleDateFormat(ISO_8601_FORMAT_DATE_ONLY, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(s);
        } catch (ParseException e) {
            // no format matched
        }
        return null;
    }

}
