/*
 * Sends one JSON request to the configured app server through a shared OkHttp client and turns the
 * HTTP outcome into a NetworkResultStatus. Subclasses supply the path, tag and result and error
 * handlers. makeRequest serializes the request, which makes the call a POST when a request exists
 * and a GET otherwise, builds the URL and retries executeHttp under the circuit breaker's control.
 * executeHttp adds the standard headers, gzips large bodies, reads the whole reply and routes it
 * to handleResult or handleNetworkError. httpCode, response and rawResponse are instance state
 * written by executeHttp and read afterwards through the getters.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.Uri;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * S is the request payload type and T the parsed response type; requestType and responseType carry
 * the full generic Types for Gson, because erased type parameters cannot be recovered at runtime.
 */
abstract class AppServerTask<S, T> {
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private final String logTag;
    final CoreEnv env;
    /**
     * Starts at 0, so isSuccess is false until an attempt gets a response; makeRequest sets it to
     * 500 when the circuit is open.
     */
    int httpCode = 0;
    private S request;
    private T response;
    private final Type requestType;
    private final Type responseType;
    private Map<String, String> parameters;
    /**
     * Built lazily on first use by getHttpClient, then reused by every task in the process; reads
     * and writes happen under the class lock.
     */
    private static OkHttpClient sharedClient;

    /**
     * The constructor matches the log tag exactly against these names; a match raises the
     * null-session-id message from info to error level.
     */
    private static final String[] knownTaskNames = {
            "AppServerAwsTokensTask",
            "AppServerGetTagsTask",
            "AppServerProfileTask",
            "AppServerGetVehiclesTask",
            "AppServerSendDeviceSettings",
            "AppServerNotifyDataUploadTask"
    };

    /**
     * Three attempts while the breaker is closed, one otherwise; makeRequest calls this once for
     * its loop count and again on each pass to pick its log line.
     */
    protected int getRequestAttempts() {
        if (env.getCircuitBreaker().isCircuitClosed()) {
            return 3;
        } else {
            return 1;
        }
    }

    AppServerTask(Context context, S request, Type requestType, Type responseType, String logTag) {
        this(new DefaultCoreEnv(context), request, requestType, responseType, logTag);
    }

    AppServerTask(CoreEnv env, S request, Type requestType, Type responseType, String logTag) {
        this.logTag = logTag;

        this.env = env;
        this.request = request;
        boolean hasOwnRetries = Arrays.asList(knownTaskNames).contains(logTag);

        if (env.getSecretsProvider().getSessionId() == null) {
            if (hasOwnRetries) {
                CLog.e(logTag, "AppServerTask initialized with a null session id");
            } else {
                CLog.i(logTag, "AppServerTask initialized with a null session id");
            }
        }
        this.requestType = requestType;
        this.responseType = responseType;

        CLog.v(logTag,
                "VTrackClient "
                        + "postData=" + ((this.request == null) ? "null" : "not null")
                        + " postDataType=" + requestType);
    }

    protected abstract String getPath();

    protected abstract String getTag();

    protected abstract void handleNetworkError(NetworkException exception);

    protected abstract NetworkResultStatus handleResult(T result);

    /**
     * Overridable method to allow subclasses to edit the JSON string before sending it.
     *
     * @param original original JSON string representing request
     * @param request  Object from which original JSON string is generated
     * @return Updated JSON string
     */
    protected String postProcessJson(String original, S request) {
        return original;
    }

    /**
     * The class-level lock means concurrent first calls build only one client. The builder is
     * passed to TrustKitManager before build, so whatever it configures applies to every later
     * request.
     */
    private OkHttpClient getHttpClient() {
        synchronized (AppServerTask.class) {
            if (sharedClient == null) {
                OkHttpClient.Builder b = new OkHttpClient().newBuilder();
                TrustKitManager.get().addSslSocketFactory(b);
                sharedClient = b.build();
            };
            return sharedClient;
        }
    }

    /**
     * The map is created on first add; a repeated key overwrites the earlier value.
     */
    protected void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
    }

    String rawResponse;

    String getRawResponse() {
        return rawResponse;
    }

    protected T deserializeResponse(String jsonResult) {
        return GsonHelper.getGson().fromJson(jsonResult, responseType);
    }

    protected int getCode() {
        return this.httpCode;
    }

    /**
     * Returns an empty string when no parameters were added. Values are URL-encoded, and pairs come
     * out in HashMap iteration order, not insertion order.
     */
    protected String getParameterString() {
        String result = "";
        if (parameters != null && parameters.size() != 0) {
            StringBuilder buf = new StringBuilder();
            buf.append("?");
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A length above 1 means a pair already follows the leading '?', so '&' goes only
                // between pairs. For example, {a=1, b="x y"} gives "?a=1&b=x%20y" or
                // "?b=x%20y&a=1"; keys are not encoded.
                if (buf.length() > 1) {
                    buf.append("&");
                }
                buf.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
            }
            result = buf.toString();
        }
        return result;
    }

    protected S getRequest() {
        return request;
    }

    protected T getResponse() {
        return response;
    }

    /**
     * Counts 3xx as success: 304 returns true, 400 returns false.
     */
    protected boolean isSuccess() {
        return httpCode >= 200 && httpCode < 400;
    }

    /**
     * Returns NO_NETWORK without touching httpCode, NETWORK_FAILURE with httpCode 500 when the
     * circuit is open, LOCAL_FAILURE when serialization or the URL fails, and otherwise the status
     * of the last attempt.
     */
    protected NetworkResultStatus makeRequest() {
        // we want to return a failure state, but not do a thread.sleep() if we have no network at all.
        if (!env.getConnectionManager().isAnyNetworkAvailable()) {
            CLog.v(logTag, "No network");
            return NetworkResultStatus.NO_NETWORK;
        }

        if (!env.getCircuitBreaker().isCircuitClosed()) {
            CLog.v(logTag, "Could not make request because circuit is open");
            httpCode = 500;
            return NetworkResultStatus.NETWORK_FAILURE;
        }

        // If every attempt throws before executeHttp returns, this initial value is what gets
        // passed to the breaker and returned.
        NetworkResultStatus result = NetworkResultStatus.NETWORK_FAILURE; // unknown failure

        String json = null;
        String verb = "GET";
        if (request != null) {
            // A String request is sent as already-formed JSON; passing it through Gson would wrap
            // it as a quoted JSON string literal.
            if (requestType.equals(String.class)) {
                json = (String) request;
            } else {
                try {
                    json = GsonHelper.getGson().toJson(request, requestType);
                } catch (JsonSyntaxException ex) {
                    CLog.e(logTag, "Could not send valid request to server ", ex);
                    return NetworkResultStatus.LOCAL_FAILURE;
                }
            }
            json = postProcessJson(json, request);
            verb = "POST";
        }

        String url = (env.getConfiguration().getEndpoint()
                + getPath()
                + getParameterString())
                .replace(
                        "com//",
                        "com/"
                ).replace(
                        "//mobile/v3",
                        "/mobile/v3"
                );

        CLog.d(logTag, "makeRequest attempting " + verb + " from " + url);

        URL url2;
        try {
            url2 = new URL(url);
        } catch (MalformedURLException ex) {
            CLog.e(logTag, "makeRequest somehow put together a malformed upload url: " + url, ex);
            return NetworkResultStatus.LOCAL_FAILURE;
        }

        // With three attempts there are up to two 5 s sleeps, so at most 10 s of waiting beyond
        // the requests themselves.
        int retries = getRequestAttempts();

        String exceptionMsg = null;
        while (retries > 0) {

            if (retries == getRequestAttempts()) {
                CLog.v(logTag, retries + " request attempts remaining");
            } else {
                CLog.v(logTag, retries + " request attempts remaining " + result);
            }

            // Decrementing before the attempt makes retries the number left after this one; when
            // it hits 0 the loop ends without sleeping.
            retries--;
            try {
                result = executeHttp(verb, url2, json);
                CLog.d(logTag, "status " + result);
                // SUCCESS and CLIENT_ERROR end the loop, so a 4xx is never retried; every other
                // status is retried while attempts remain.
                if (result == NetworkResultStatus.SUCCESS
                        || result == NetworkResultStatus.CLIENT_ERROR) {
                    env.getCircuitBreaker().onServerRequestComplete(result);
                    break;
                }
            } catch (Exception e) {
                // The exception is swallowed and result keeps its earlier value, either the
                // initial NETWORK_FAILURE or a previous attempt's status; only the latest message
                // is kept for the final warning.
                exceptionMsg = e.toString();
            }
            // Reached for each attempt that did not break out, including one that threw, so the
            // breaker sees every retried outcome once.
            env.getCircuitBreaker().onServerRequestComplete(result);

            if (retries <= 0) {
                break;
            } else {
                try {
                    // Waits 5 s between attempts. If the breaker opened during the wait, the
                    // remaining attempts are abandoned. An interrupt also abandons the remaining
                    // attempts.
                    Thread.sleep(5000);
                    if (!env.getCircuitBreaker().isCircuitClosed()) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    CLog.w(logTag, "Exception sleeping in network wait");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        CLog.v(logTag, "status " + result);
        if (result != NetworkResultStatus.SUCCESS) {
            CLog.w(logTag, result + (exceptionMsg != null ? " " + exceptionMsg : "" ) + " " + url);
        }
        return result;
    }

    /**
     * I/O errors from the call or the gzip step propagate to makeRequest. OkHttp's isSuccessful
     * covers only 2xx, so a 3xx reply reaching this method ends in the last branch as
     * NETWORK_FAILURE.
     */
    private NetworkResultStatus executeHttp(String verb, URL url, String json) throws Exception {
        NetworkResultStatus result = null;

        OkHttpClient httpClient = getHttpClient();

        Configuration conf = env.getConfiguration();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("X-Cmt-Api-Key", conf.getApiKey());
        builder.addHeader("X-Cmt-Deviceid", conf.getDeviceID());
        // Combines app and SDK versions, e.g. app "2.1" and SDK "5.0" give "2.1/android/5.0".
        builder.addHeader("X-Cmt-Version", conf.getAppVersion() + "/android/" + conf.getSdkVersion());
        builder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());

        final String sessionId = env.getSecretsProvider().getSessionId();
        if (sessionId != null) {
            builder.addHeader("X-Cmt-Session-id", sessionId);
        } else {
            CLog.i(logTag, "Session ID is null so the HttpRequest will lack a session id header");
        }

        String rawResponseJson = null;
        Response response = null;

        try {
            if (json != null) {
                // The threshold counts characters, not UTF-8 bytes. Content-Type stays JSON, and
                // Content-Encoding tells the server to inflate the body.
                if (json.length() > 1024) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
                    byte[] bytes = json.getBytes("UTF-8");
                    gzipOut.write(bytes);
                    // close writes the gzip trailer, so it must come before toByteArray or the
                    // body would be incomplete.
                    gzipOut.close();

                    RequestBody gzipRequest = RequestBody.create(jsonMediaType, baos.toByteArray());

                    builder.post(gzipRequest);
                    builder.header("Content-Encoding", "gzip");

                } else {
                    RequestBody body = RequestBody.create(jsonMediaType, json);
                    builder.post(body);
                }
            }

            Request request = builder.build();

            if (env.getInternalConfiguration().isFullHttpHeaderLoggingEnabled()) {
                CLog.di(logTag, "doHttpRequest", "Making HTTP request: " + HttpUtils.prettyPrint(request, json, env.getInternalConfiguration().isFullHttpBodyLoggingEnabled()));
            }

            if (!HttpUtils.checkHttpRequestHasHeader(request, "X-Cmt-Api-Key")) {
                // look at previous log message to see content
                CLog.w(logTag, "HTTP Request does not have an API Key Header");
            }

            response = httpClient.newCall(request).execute();

            httpCode = response.code();
            CLog.d(logTag, "doHttpRequest code: " + httpCode);

            // Reads the entire body into memory in 4096-char chunks; read returns -1 only at end
            // of stream, so a 0 read just loops again.
            char[] buf = new char[4096];
            StringBuilder sb = new StringBuilder();
            Reader reader = response.body().charStream();
            int n;
            do {
                n = reader.read(buf);
                if (n > 0) {
                    sb.append(buf, 0, n);
                }
            } while (n >= 0);

            rawResponseJson = sb.toString();
            long responseLength = rawResponseJson.length();

            if (response.isSuccessful()) {

                updateClock(response);

                // A body of 0 or 1 character, or a null responseType, skips parsing and calls
                // handleResult(null), so subclasses must accept null.
                if (responseLength > 1 && responseType != null) {
                    try {
                        T postDataResponse = deserializeResponse(rawResponseJson);

                        // Both fields are set only after deserialization succeeds, so a parse
                        // failure leaves the values from any earlier attempt.
                        rawResponse = rawResponseJson;

                        this.response = postDataResponse;

                        result = handleResult(postDataResponse);
                    } catch (JsonParseException ex) {
                        CLog.e(logTag, "Json exception parsing result", ex);
                        // The finally block still closes and logs the body. makeRequest does not
                        // treat LOCAL_FAILURE as final, so it retries.
                        return NetworkResultStatus.LOCAL_FAILURE;
                    }
                } else {
                    result = handleResult(null);
                }
            } else if (httpCode >= 400 && httpCode < 500) {
                String responseMessage = response.message();
                String responseBody = rawResponseJson;

                CLog.i(getTag(), "CLIENT_ERROR response " + responseMessage + " " + responseBody);
                // Carries only the code; it is replaced below when the body parses to an
                // AppServerResponseException with an errorCode.
                NetworkException e = new NetworkException(httpCode);

                if (responseLength > 1) {
                    try {
                        AppServerResponseException responseBodyObject = GsonHelper.getGson().fromJson(rawResponseJson, AppServerResponseException.class);
                        if (responseBodyObject != null && responseBodyObject.errorCode != null) {
                            responseBodyObject.httpCode = httpCode;
                            e = responseBodyObject;
                        } else {
                            // JsonParseException is not a JsonSyntaxException, so this is caught
                            // by the generic catch, and e stays the plain NetworkException.
                            throw new JsonParseException(rawResponseJson);
                        }
                        // Local deauthorization happens only when the session id sent is still
                        // current, or the current one is null. For example, sent "abcd…" with
                        // current "wxyz…" only logs a warning.
                        if (responseBodyObject.errorCode == AppServerErrorCode.NOT_AUTHORIZED && env.getUserManager().isAuthenticated()) {
                            // the sessionId in e isn't necessarily the same one we sent the cloud, if we have updated since we made the request. check for that case.
                            String currentSessionId = env.getSecretsProvider().getSessionId();
                            if (currentSessionId != null && !currentSessionId.equals(sessionId)) {
                                CLog.w(getTag(), "Received NOT_AUTHORIZED from server but sessionId is stale. We sent " + StringUtils.getShortenedString(sessionId, 4) + " but current value " + StringUtils.getShortenedString(currentSessionId, 4));
                            } else {
                                CLog.w(getTag(), "Received NOT_AUTHORIZED from server. Deauthorizing user. Session IDs: " + StringUtils.getShortenedString(sessionId, 4) + " " + StringUtils.getShortenedString(currentSessionId, 4));
                                env.getUserManager().deauthorizeLocal();
                            }
                        }
                    } catch (JsonSyntaxException ex) {
                        CLog.e(logTag, "Json exception parsing error message from server", ex);
                    } catch (Exception ex) {
                        CLog.e(logTag, "Exception parsing error message from server", ex);
                    }
                }
                // Called for every 4xx before CLIENT_ERROR is returned.
                handleNetworkError(e);

                result = NetworkResultStatus.CLIENT_ERROR;
            } else {
                NetworkException networkException = new NetworkException(httpCode);
                handleNetworkError(networkException);

                result = NetworkResultStatus.NETWORK_FAILURE;
            }
        } finally {
            // Runs on success, early return and exception; rawResponseJson is still null if the
            // call threw before the body was read.
            logRawHttp(httpCode, verb, url, json, rawResponseJson);

            if (response != null) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }

        return result;
    }

    private void logRawHttp(int httpCode, String verb, URL url, String json, String rawResponse) {
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            CLog.i(logTag, httpCode + " " + verb + " " + url.toString() + " " + json + " " + rawResponse );
        }
    }

    private void updateClock(Response response) {

        FilterEngineIF filterEngine = this.env.getFilterEngine();

        // Only called for 2xx replies; the header must be a plain decimal long, otherwise the
        // clock is left unchanged.
        String ts = response.header("X-Cmt-Timestamp");
        if (ts == null) {
            CLog.v(logTag, "request did not contain timestamp header");
            return;
        }
        long advTs;
        try {
            advTs = Long.parseLong(ts);
        } catch (NumberFormatException ex) {
            CLog.e(logTag, "Failed to updateClock " + ts);
            return;
        }

        // advance clock to that time
        CLog.d(logTag, "updateClock received ts=" + advTs);

        // Clock is updated before the filter engine receives the same value.
        Clock.setTimeFromServer(advTs);

        filterEngine.pushServerTimestamp(advTs);
    }
}
