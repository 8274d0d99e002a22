/*
 * Turns a JSON error_code into an AppServerErrorCode without ever throwing on unexpected content.
 * Objects, arrays and JSON null give UNKNOWN; numbers are read as the constant's position in the
 * enum; text is matched to a constant name.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads error_code given as a name ("NOT_AUTHORIZED") or as a number (the constant's position).
 * Anything else gives UNKNOWN.
 */
public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {

    @Override
    public AppServerErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!json.isJsonPrimitive()) {
            return AppServerErrorCode.UNKNOWN;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        AppServerErrorCode[] codes = AppServerErrorCode.values();
        if (p.isNumber()) {
            // Position lookup depends on declaration order: 1 gives NOT_AUTHORIZED, while -1 or 5
            // fall outside 0..4 and give UNKNOWN, so reordering the enum changes what numbers
            // mean.
            int n = p.getAsInt();
            return (n >= 0 && n < codes.length) ? codes[n] : AppServerErrorCode.UNKNOWN;
        }
        // Trimming and upper-casing with a fixed locale make " not_authorized " match
        // NOT_AUTHORIZED on any device language.
        String name = p.getAsString().trim().toUpperCase(Locale.US);
        for (AppServerErrorCode code : codes) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return AppServerErrorCode.UNKNOWN;
    }
}
