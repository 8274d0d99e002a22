package com.talvario.sdk.types;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Writes a Profile with only the fields that are set. The Gson it is registered with writes nulls
 * for the other request types, but a null in a profile update would clear that field on the
 * server.
 */
public class ProfileSerializer implements JsonSerializer<Profile> {
    @Override
    public JsonElement serialize(Profile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        for (Class<?> c = src.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(src);
                } catch (Exception e) {
                    throw new JsonIOException(e);
                }
                if (value != null) {
                    SerializedName sn = field.getAnnotation(SerializedName.class);
                    String name = sn != null ? sn.value()
                            : FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(field);
                    json.add(name, context.serialize(value, field.getGenericType()));
                }
            }
        }
        return json;
    }
}
