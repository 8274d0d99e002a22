/*
 * Builds JSON log records of OkHttp requests and responses with sensitive values shortened.
 * prettyPrint calls getJsonForRequest or getJsonForResponse, which add method or status code and
 * URL, scrubbed request headers (requests only) and a scrubbed, size-limited body through
 * addSafeBodyToJson. The result is then serialized with getStringFromJson. Header values are
 * scrubbed by exact name match against SENSITIVE_HEADER_KEYS. In bodies, only the top-level keys
 * of a JSON object are matched against SENSITIVE_BODY_KEYS, and only primitive values are
 * shortened. Shortening is done by StringUtils.getShortenedString.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Utils for Http Log Interceptor
 */
public class HttpUtils {
    // CMT headers
    public static final String CMT_API_HEADER_KEY = "X-Cmt-Api-Key";
    public static final String CMT_AWS_ACCESS_KEY_HEADER_KEY = "X-Cmt-Aws-Access-Key";
    public static final String CMT_AWS_SECRET_KEY_HEADER_KEY = "X-Cmt-Aws-Secret-Key";
    public static final String CMT_AWS_SESSION_TOKEN_HEADER_KEY = "X-Cmt-Aws-Session-Token";
    public static final String CMT_LOCALE_HEADER_KEY = "X-Cmt-Locale";
    public static final String CMT_SESSION_ID_HEADER_KEY = "X-Cmt-Session-id";
    public static final String CMT_TIMESTAMP_HEADER_KEY = "X-Cmt-Timestamp";
    public static final String CMT_VERSION_HEADER_KEY = "X-Cmt-Version";
    public static final String CMT_DEVICE_ID_HEADER_KEY = "X-Cmt-Deviceid";
    public static final String CMT_USER_ID_HEADER_KEY = "X-Cmt-Userid";

    // Common content headers
    public static final String CONTENT_SIZE_HEADER_KEY = "Content-Size";
    public static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    public static final String CONTENT_ENCODING_HEADER_KEY = "Content-Encoding";

    //Content Range header
    public static final String CONTENT_RANGE_HEADER_KEY = "Content-Range";


    /**
     * Maximum body length in characters, counted after scrubbing and re-serialization; longer
     * bodies are cut by addSafeBodyToJson.
     */
    public static final Integer MAX_HTTP_BODY_LENGTH = 2500;

    /**
     * Read-only set built with an anonymous HashSet subclass. Like the other sets here, lookups
     * are exact, case-sensitive string matches.
     */
    public static final Set<String> WHITELISTED_HEADER_KEYS = Collections.unmodifiableSet(new HashSet<String>() {{
        add(CONTENT_ENCODING_HEADER_KEY);
        add(CONTENT_TYPE_HEADER_KEY);
        add(CMT_DEVICE_ID_HEADER_KEY);
        add(CMT_LOCALE_HEADER_KEY);
        add(CMT_TIMESTAMP_HEADER_KEY);
        add(CMT_VERSION_HEADER_KEY);
    }});

    /**
     * Values of headers with these names are passed through StringUtils.getShortenedString before
     * logging.
     */
    public static final Set<String> SENSITIVE_HEADER_KEYS = Collections.unmodifiableSet(new HashSet<String>() {{
        add(CMT_API_HEADER_KEY);
        add(CMT_AWS_ACCESS_KEY_HEADER_KEY);
        add(CMT_AWS_SECRET_KEY_HEADER_KEY);
        add(CMT_AWS_SESSION_TOKEN_HEADER_KEY);
        add(CMT_SESSION_ID_HEADER_KEY);
    }});

    private static final String CMT_PRETTY_PRINT_METHOD_KEY = "method";
    private static final String CMT_PRETTY_PRINT_URL_KEY = "url";
    private static final String CMT_PRETTY_PRINT_HEADERS_KEY = "headers";
    private static final String CMT_PRETTY_PRINT_BODY_KEY = "body";
    private static final String CMT_PRETTY_PRINT_TRUNCATED_KEY = "truncated";
    private static final String CMT_PRETTY_PRINT_CODE_KEY = "code";

    private static final String CMT_SESSION_ID_BODY_KEY = "session_id";
    private static final String CMT_AWS_ACCESS_BODY_KEY = "access_key";
    private static final String CMT_AWS_SECRET_KEY_BODY_KEY = "secret_key";
    private static final String CMT_AWS_SESSION_TOKEN_BODY_KEY = "session_token";
    private static final String CMT_AWS_EXPIRATION_BODY_KEY = "expiration";
    private static final String CMT_FACEBOOK_TOKEN_BODY_KEY = "facebook_token";
    private static final String CMT_PUSH_TOKEN_BODY_KEY = "push_token";

    private static final String TAG = "HttpUtils";
    /**
     * Matched only against the top-level keys of a JSON object body; nested objects and arrays are
     * not searched.
     */
    public static final Set<String> SENSITIVE_BODY_KEYS = Collections.unmodifiableSet(new HashSet<String>() {{
        add(CMT_SESSION_ID_BODY_KEY);
        add(CMT_AWS_ACCESS_BODY_KEY);
        add(CMT_AWS_SECRET_KEY_BODY_KEY);
        add(CMT_AWS_SESSION_TOKEN_BODY_KEY);
        add(CMT_FACEBOOK_TOKEN_BODY_KEY);
        add(CMT_PUSH_TOKEN_BODY_KEY);
    }});

    /**
     * Three cases: a null or empty body is logged as an empty object; a body that parses as a JSON
     * object is scrubbed; anything else is kept as raw text. Example: a 3000-character result
     * keeps its first 2500 characters plus "...}", making 2504. It is stored as a string with
     * truncated set to true, even when it was JSON.
     */
    public static void addSafeBodyToJson(JsonObject json, String body) {
        if (body != null && !body.isEmpty()) {
            // Possibly scrub the body if it is also a json
            JsonObject bodyJson = getJsonFromString(body);
            JsonObject bodySafeJson = bodyJson != null ? getSafeJsonFromBodyJson(bodyJson) : null;
            // After a successful parse, the length check below measures the re-serialized,
            // scrubbed JSON rather than the original text.
            String bodyStr = bodySafeJson != null ? getStringFromJson(bodySafeJson) : body;

            if (bodyStr.length() > MAX_HTTP_BODY_LENGTH) {
                String shortenedBodyStr = bodyStr.substring(0, MAX_HTTP_BODY_LENGTH);
                // Adding a temporary } to the end in case there is an interruption in an inner key value list
                shortenedBodyStr += "...}";

                json.addProperty(CMT_PRETTY_PRINT_BODY_KEY, shortenedBodyStr);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, true);
            } else {
                if (bodySafeJson != null)
                    json.add(CMT_PRETTY_PRINT_BODY_KEY, bodySafeJson);
                else
                    json.addProperty(CMT_PRETTY_PRINT_BODY_KEY, bodyStr);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
            }
        } else {
            json.add(CMT_PRETTY_PRINT_BODY_KEY, new JsonObject());
            json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
        }
    }

    /**
     * True only when the header is present with a non-empty value; OkHttp's Headers.get looks at
     * the last value for that name.
     */
    public static boolean checkHttpRequestHasHeader(Request request, String headerName) {
        return request.headers().get(headerName) != null && !request.headers().get(headerName).isEmpty();
    }

    private static JsonObject getJsonFromString(String content) {
        try {
            return GsonHelper.getGson().fromJson(content, JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Request headers are always included after scrubbing, but the body is added only when
     * verboseLog is true.
     */
    public static JsonObject getJsonForRequest(Request request, String bodyStr, Boolean verboseLog) {
        JsonObject jsonRequest = new JsonObject();

        jsonRequest.addProperty(CMT_PRETTY_PRINT_METHOD_KEY, request.method());
        jsonRequest.addProperty(CMT_PRETTY_PRINT_URL_KEY, request.url().toString());
        jsonRequest.add(CMT_PRETTY_PRINT_HEADERS_KEY, getSafeJsonFromHeaders(request.headers()));
        if (verboseLog)
            addSafeBodyToJson(jsonRequest, bodyStr);

        return jsonRequest;
    }

    /**
     * Responses record status code, request URL and body; response headers are not included.
     */
    public static JsonObject getJsonForResponse(Response response, String bodyStr) {
        JsonObject jsonResponse = new JsonObject();

        jsonResponse.addProperty(CMT_PRETTY_PRINT_CODE_KEY, response.code());
        jsonResponse.addProperty(CMT_PRETTY_PRINT_URL_KEY, response.request().url().toString());
        addSafeBodyToJson(jsonResponse, bodyStr);

        return jsonResponse;
    }

    /**
     * Nested objects and arrays are added as the same instances, neither copied nor scrubbed.
     */
    public static JsonObject getSafeJsonFromBodyJson(JsonObject bodyJson) {
        // Only primitive values of sensitive keys are shortened; other elements are copied as they are
        JsonObject bodyScrubbedJson = new JsonObject();

        for (String key : bodyJson.keySet()) {
            JsonElement jsonElement = bodyJson.get(key);

            if (jsonElement.isJsonPrimitive()) {
                if (SENSITIVE_BODY_KEYS.contains(key))
                    bodyScrubbedJson.addProperty(key, StringUtils.getShortenedString(jsonElement.getAsString()));
                else
                    bodyScrubbedJson.add(key, jsonElement);
            } else
                bodyScrubbedJson.add(key, jsonElement);
        }

        return bodyScrubbedJson;
    }

    /**
     * JsonObject.addProperty replaces an earlier value, so with repeated header names the last
     * value is kept. For sensitive names, a warning is logged when there is more than one value.
     */
    public static JsonObject getSafeJsonFromHeaders(Headers headers) {
        JsonObject headersJson = new JsonObject();

        Set<String> headersKeys = headers.names();
        for (String key : headersKeys) {
            // In case there are several headers with the same name
            if (SENSITIVE_HEADER_KEYS.contains(key)) {
                if (headers.values(key).size() > 1)
                    CLog.w(TAG, String.format("Header %s includes more than one value", key));
                for (String keyValue : headers.values(key)) {
                    headersJson.addProperty(key, StringUtils.getShortenedString(keyValue));
                }
            } else {
                // With several headers of the same name, the last value is kept
                for (String keyValue : headers.values(key))
                    headersJson.addProperty(key, keyValue);
            }
        }

        return headersJson;
    }

    /**
     * An empty object is written as "{}" directly; otherwise the output format follows the Gson
     * instance from GsonHelper.
     */
    private static String getStringFromJson(JsonObject jsonObject) {
        if (jsonObject.size() == 0)
            return "{}";

        return GsonHelper.getGson().toJson(jsonObject);
    }

    /**
     * Adds a fixed prefix so request and response records can be told apart in the log.
     */
    public static String prettyPrint(Request request, String bodyStr, Boolean verboseLog) {
        return "Request JSON: " + getStringFromJson(getJsonForRequest(request, bodyStr, verboseLog));
    }

    public static String prettyPrint(Response response, String bodyStr) {
        return "Response JSON: " + getStringFromJson(getJsonForResponse(response, bodyStr));
    }
}
