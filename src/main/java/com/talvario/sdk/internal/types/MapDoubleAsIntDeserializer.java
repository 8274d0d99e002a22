/*
 * Converts a Gson JSON tree into plain Java values. read walks the tree recursively, turning
 * arrays into Lists, objects into maps that keep key order, and primitives into Boolean, String,
 * Long or Double; JSON null and any other element give null. Numbers without a fractional part
 * become Long instead of Gson's default Double.
 */
package com.talvario.sdk.internal.types;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MapDoubleAsIntDeserializer implements JsonDeserializer<Map<String, Object>> {
    @Override
    public Map<String, Object> deserialize (JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // The top-level value must be a JSON object or JSON null; an array or primitive makes read
        // return a List or scalar, and this cast then throws ClassCastException.
        return (Map<String, Object>) read(json);
    }

    public Object read(JsonElement in) {

        if(in.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            JsonArray arr = in.getAsJsonArray();
            for (JsonElement anArr : arr) {
                list.add(read(anArr));
            }
            return list;
        } else if(in.isJsonObject()) {
            // Gson's LinkedTreeMap iterates in insertion order, so keys come out in the order they
            // appear in the JSON object.
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            JsonObject obj = in.getAsJsonObject();
            Set<Entry<String, JsonElement>> entitySet = obj.entrySet();
            for(Entry<String, JsonElement> entry: entitySet){
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        } else if( in.isJsonPrimitive()) {
            JsonPrimitive prim = in.getAsJsonPrimitive();
            if(prim.isBoolean()) {
                return prim.getAsBoolean();
            } else if(prim.isString()) {
                return prim.getAsString();
            } else if(prim.isNumber()) {
                Number num = prim.getAsNumber();
                // whole numbers such as 3.0 are returned as long values
                if(num.doubleValue() == num.longValue())
                    return num.longValue();
                else{
                    // 3.5 gives 3.5 against longValue 3, so it stays a double; 3.0 gives 3.0
                    // and 3 and becomes a long.
                    return num.doubleValue();
                }
            }
        }
        // Reached for JsonNull and for any primitive that is not a boolean, string or number.
        return null;
    }
}
