/*
 * Builds a checked NetworkException from an app-server error body so it can be passed through
 * onError. Gson reaches it through the @JsonAdapter, whose Deserializer reads the four keys by
 * hand and calls the constructor with httpCode 0, because the body carries no status.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * The error body of a 4xx app-server response: error_code, error_info, error_message and
 * session_id. httpCode is set by the caller after parsing.
 */
@JsonAdapter(AppServerResponseException.Deserializer.class)
public class AppServerResponseException extends NetworkException {
    public final AppServerErrorCode errorCode;
    public final AppServerErrorInfo errorInfo;
    public final String errorMessage;
    public final String sessionId;

    public AppServerResponseException(int httpCode, AppServerErrorCode errorCode, AppServerErrorInfo errorInfo,
                                      String errorMessage, String sessionId) {
        // NetworkException holds httpCode; getMessage reads it from there.
        super(httpCode);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.errorMessage = errorMessage;
        this.sessionId = sessionId;
    }

    @Override
    public String getMessage() {
        // Leaves out errorInfo and sessionId, so the message stays short; both are still public
        // fields for callers who need them.
        return "httpCode=" + httpCode + " errorCode=" + errorCode + " errorMessage=" + errorMessage;
    }

    /**
     * Builds the exception from the body by hand: Gson cannot reflect into Throwable's own fields.
     */
    static class Deserializer implements JsonDeserializer<AppServerResponseException> {
        @Override
        public AppServerResponseException deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A non-object body, such as a bare string or array, raises JsonSyntaxException so the
            // parse fails loudly instead of producing an empty error.
            if (!json.isJsonObject()) {
                throw new JsonSyntaxException("error body is not an object: " + json);
            }
            JsonObject o = json.getAsJsonObject();
            // error_code and error_info go through the context so Gson applies
            // AppServerErrorCode's own adapter, which maps unknown codes to UNKNOWN.
            return new AppServerResponseException(0,
                    context.<AppServerErrorCode>deserialize(o.get("error_code"), AppServerErrorCode.class),
                    context.<AppServerErrorInfo>deserialize(o.get("error_info"), AppServerErrorInfo.class),
                    string(o, "error_message"),
                    string(o, "session_id"));
        }

        /**
         * Gives null both when the key is absent and when its value is JSON null; otherwise the
         * element's text.
         */
        private static String string(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
