/*
 * Runs one JSON request to the app server on an AsyncTask background thread and delivers the typed
 * result on the main thread. The constructor picks a Gson and validates its arguments.
 * doInBackground serialises any POST payload, builds the URL from the configured endpoint, path
 * and query parameters, and calls executeRequest up to twice; executeRequest fills a response
 * object from the HTTP reply. onPostExecute sets a missing status to NETWORK_ERROR, handles
 * server-side deauthorisation, publishes the result on the event bus and to the callback, and
 * reports completion to the app model's scheduler. All instances share one lazily built
 * OkHttpClient with a disk cache and a static task-id counter.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.FacebookIdRequest;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfileSerializer;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.util.Sp;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * S is the payload type sent as JSON and T the response type; subclasses hook in through the empty
 * start, end and post-execute callbacks and through addParameter.
 */
public abstract class AppServerAsyncTask<S, T extends AppServerResponse>
        extends AsyncTask<Void, Integer, T> {

    /**
     * onPostExecute stores this in httpCode when no HTTP status was received, so a transport
     * failure is distinguishable from any real status.
     */
    public static final int NETWORK_ERROR = -1;

    static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * doInBackground checks this before and after doInBackgroundStartCallback and returns an empty
     * response when it is false; onPostExecute then skips onPostExecuteCallback, but the bus,
     * callback and scheduler are still notified.
     */
    boolean active = true;

    public enum HttpMethod { GET, POST }

    final HttpMethod method;

    final Model model;

    S postData;

    final Type postType;

    final Type responseType;

    final Configuration configuration;

    final String path;

    /**
     * Created on the first addParameter call; null means the URL gets no query string.
     */
    Map<String, String> parameters;

    final String tag;

    /**
     * Comes from nextTaskId, so ids start at 0 and rise by one per constructed task; used in log
     * lines and to pace the cache statistics.
     */
    final int taskId;

    final QueuedNetworkCallback<T> callback;

    final Gson gson;

    /**
     * Type used to parse the body of a 4xx reply into errorResult.
     */
    final Type errorResponseType = new TypeToken<AppServerResponseException>(){}.getType();

    /**
     * The constructor compares this token and the three below with postType to decide whether the
     * request needs the custom Gson.
     */
    final Type setVehicleTagRequestType = new TypeToken<SetVehicleTagRequest>() {
    }.getType();

    final Type profileType = new TypeToken<Profile>() {
    }.getType();

    final Type profilePhotoRequestType = new TypeToken<ProfilePhotoRequest>() {
    }.getType();

    final Type facebookIdRequestType = new TypeToken<FacebookIdRequest>() {
    }.getType();

    /**
     * Read and advanced only inside nextTaskId, under the class lock.
     */
    static Integer taskCounter = 0;

    /**
     * Shared by every task and built once in getHttpClient.
     */
    private static OkHttpClient httpClient;

    public AppServerAsyncTask(HttpMethod method,
                              String path,
                              S postData,
                              Type postType,
                              Type responseType,
                              QueuedNetworkCallback<T> callback,
                              String tag,
                              Model model) {
        this.method = method;
        this.postData = postData;
        this.model = model;
        this.path = path;
        this.configuration = model.getConfiguration();
        this.postType = postType;
        this.responseType = responseType;
        this.tag = tag;
        this.taskId = nextTaskId();
        this.callback = callback;

        // special cases where we need non-default gson
        if (profileType.equals(postType) ||
            profilePhotoRequestType.equals(postType) ||
            facebookIdRequestType.equals(postType) ||
            setVehicleTagRequestType.equals(postType)) {
            // Snake-case field names, explicit nulls and custom Date, TimeZone, Profile and
            // error-code adapters; every other postType uses the model's shared Gson.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
            gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            gsonBuilder.registerTypeAdapter(Profile.class, new ProfileSerializer());
            gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
            gson = gsonBuilder.serializeNulls()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        } else {
            gson = model.getGson();
        }
        // Runs after all fields are set, so a null tag, a null response type, or post data without
        // a post type throws IllegalStateException from the constructor.
        validateArguments();
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it: T is inferred as
     * RuntimeException at each call site and the cast is erased. The RuntimeException return type
     * only lets callers write throw sneakyRethrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    private OkHttpClient getHttpClient() {
        // The lock is the model instance, so lazy creation of the static client is serialised
        // among tasks that share that model.
        synchronized (model) {
            if (httpClient == null) {
                try {
                    File cacheDir = model.getContext().getDir("okhttp_cache", Context.MODE_PRIVATE);
                    // 10 MiB response cache in the app-private okhttp_cache directory;
                    // initialize() sets it up now rather than on the first request.
                    Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);
                    cache.initialize();
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    TrustKitManager.get().addSslSocketFactory(builder);
                    httpClient = builder.cache(cache).build();
                } catch (Exception e) {
                    // If cache or TLS setup throws, no client is kept and this request fails with
                    // an IOException; a later call tries the setup again.
                    CLog.e("AppServerAsyncTask", "getHttpClient", e);
                    throw sneakyRethrow(new IOException("getHttpClient", e));
                }
            } else {
                // Every 20th task id (20, 40, ...) logs cache hit, request and network counts; id
                // 0 is excluded even though 0 % 20 == 0.
                if (taskId % 20 == 0 && taskId > 0) {
                    Cache cache = httpClient.cache();
                    if (cache != null) {
                        CLog.i("AppServerAsyncTask", "cache taskCount=" + taskId +
                                " hitCount=" + cache.hitCount() +
                                " requestCount=" + cache.requestCount() +
                                " networkCount=" + cache.networkCount());
                    }
                }
            }
            return httpClient;
        }
    }

    private void validateArguments() {
        if (tag == null) {
            throw new IllegalStateException("Caller tag cannot be null");
        }
        if (postData != null && postType == null) {
            throw new IllegalStateException("Missing post data type");
        }
        if (responseType == null) {
            throw new IllegalStateException("ResponseType can not be null");
        }
    }

    /**
     * Must be called before execution, because doInBackground reads the map when building the URL;
     * a repeated key replaces the earlier value.
     */
    protected void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
    }

    /**
     * Stores a long under the given key in Sp's shared preferences; apply() writes to disk
     * asynchronously.
     */
    protected void setSequenceNumber(String field, long value) {
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putLong(field, value);
        editor.apply();
    }

    @Override
    protected T doInBackground(Void... voids) {
        String postBody = null;
        URL url;
        int failureCount = 2;  // at most two attempts

        // Every early return below hands back this object, which holds no server data.
        T appServerResponse = gson.fromJson("{}", responseType);

        if (!active) {
            appServerResponse.isSuccess = false;
            return appServerResponse;
        }

        // Runs on the background thread; a hook that clears active stops the request at the next
        // check.
        doInBackgroundStartCallback();

        if (!active) {
            appServerResponse.isSuccess = false;
            return appServerResponse;
        }

        // Only a POST with a payload gets a body; if serialisation fails, the empty response is
        // returned with no network call and no doInBackgroundEndCallback.
        if (method == HttpMethod.POST && postData != null) {
            try {
                postBody = gson.toJson(postData, postType);
            } catch (JsonSyntaxException e) {
                CLog.e("AppServerAsyncTask", taskId + "Could not send valid request to server");
                return appServerResponse;
            } catch (NullPointerException e) {
                CLog.e("AppServerAsyncTask", taskId + " Received a null exception");
                return appServerResponse;
            }
        }

        String urlString = null;
        try {
            urlString =
                    configuration.getEndpoint() + path + buildQueryString();
            // Collapses the doubled slash that appears when an endpoint ending in "com/" is joined
            // to a path starting with "/", e.g. "...com/" + "/mobile/v3/get_config" becomes
            // "...com/mobile/v3/get_config".
            urlString = urlString.replace( "com//", "com/" );

            url = new URL(urlString);
        } catch (MalformedURLException e) {
            CLog.e("AppServerAsyncTask", taskId + " Somehow put together a malformed url: " + urlString, e);
            return appServerResponse;
        }

        // failureCount 2 allows at most two executeRequest calls: after a first IOException it is
        // 1, so the thread sleeps 3 s and retries; after a second it is 0 and the loop ends. The
        // response keeps whatever executeRequest set on it before throwing.
        while (failureCount-- > 0) {
            try {
                appServerResponse = executeRequest(url, postBody, appServerResponse);
                break;
            } catch (IOException e) {
                // UnknownHostException is retried without a log line; other IOExceptions are
                // logged with the caller tag.
                if (!(e instanceof UnknownHostException)) {
                    CLog.w("AppServerAsyncTask", taskId + " IOException " + e.toString() + " tag=" + tag);
                }
                if (failureCount <= 0) {
                    break;
                }

                try {
                    Thread.sleep(3000L);
                } catch (Exception e1) {
                    CLog.w( "AppServerAsyncTask", taskId + " Exception sleeping in network wait");
                }
            }
        }

        // Reached after a success and after the retries run out, but not after the early returns
        // above.
        doInBackgroundEndCallback( appServerResponse );
        return appServerResponse;
    }

    protected void doInBackgroundStartCallback() {
        // override to replace empty implementation
    }

    protected void doInBackgroundEndCallback( T appServerResponse ) {
        // override to replace empty implementation
    }

    @Override
    protected void onPostExecute(T result) {
        // Zero means no status was ever stored, e.g. both attempts threw before a reply arrived or
        // the task returned early.
        if (result.httpCode == 0) {
            // no response was received
            result.httpCode = NETWORK_ERROR;
        }
        // A 400 deauthorises only when the user is signed in and errorResult carries
        // NOT_AUTHORIZED; the callback gets deauthorized before the normal post below.
        if (result.httpCode == 400) {
            if (UserManager.get(model.getContext()).isAuthenticated() && isUnauthorized(result)) {
                CLog.i("AppServerAsyncTask", "User deauthorized");
                UserManager.get(model.getContext()).deauthorizeLocal();
                if (callback != null) {
                    callback.deauthorized( result );
                }
            }
        }

        // The bus and the callback get the result even when the task is no longer active.
        BusProvider.getInstance().post(result);
        if (callback != null) {
            callback.post(result);
        }

        if (active) {
            onPostExecuteCallback(result);
        }

        // The scheduler is told whether the task ended without any HTTP status.
        if ( model instanceof AppModel) {
            ((AppModel)model).getTaskScheduler().onTaskFinished(tag, result.httpCode == NETWORK_ERROR);
        }
    }

    protected void onPreExecuteCallback() {
        // override to replace empty implementation
    }

    protected void onPostExecuteCallback(T result) {
        // override to replace empty implementation
    }

    /**
     * Sends one request and fills appServerResponse, returning either that same object or, after a
     * 200 body parses, a new one. A 5xx reply leaves only httpCode set, 200 and 4xx bodies are
     * read in full, and any other status is logged.
     */
    private T executeRequest(URL url, String postBody, T appServerResponse) throws IOException {
        Response response = null;
        String responseBody = null;
        try {
            OkHttpClient httpClient = getHttpClient();

            // The session id comes from the user manager's secrets provider and, like the Facebook
            // token, is sent only when non-null.
            final SdkSecretsProvider secretsProvider = (SdkSecretsProvider) UserManager.get(model.getContext()).getSecretsProvider();
            Request.Builder builder =
                    new Request.Builder()
                            .url(url)
                            .addHeader("X-Cmt-Api-Key", configuration.getApiKey())
                            .addHeader("X-Cmt-Deviceid", configuration.getDeviceID())
                            .addHeader("X-Cmt-Version", configuration.getAppVersion() + "/android/" + configuration.getSdkVersion())
                            .addHeader("X-Cmt-Locale", Locale.getDefault().toString());
            if (model.getAccountManager() != null) {
                final String fbToken = model.getAccountManager().getFacebookToken();
                if (fbToken != null) {
                    builder.addHeader("X-Cmt-Facebook-Token", fbToken);
                }
            }
            final String sessionId = secretsProvider.getSessionId();
            if (sessionId != null) {
                builder.addHeader("X-Cmt-Session-id", sessionId);
            }
            // A body is attached whenever postData is set, and attaching one makes the request a
            // POST.
            if (postData != null) {
                builder.post(RequestBody.create(jsonMediaType, postBody));
            }
            if (method == HttpMethod.GET) {
                // Lets a GET be answered from the shared cache with a reply up to 21600 s (6 h)
                // old.
                builder.cacheControl(new CacheControl.Builder().maxAge(21600, TimeUnit.SECONDS).build());
            }
            Request request = builder.build();
            response = httpClient.newCall(request).execute();
            appServerResponse.httpCode = response.code();

            // do { } while (false) lets a 5xx status break out before any body is read, leaving
            // isSuccess and errorResult untouched.
            do {
                if (500 <= appServerResponse.httpCode && appServerResponse.httpCode < 600)
                    break;
                if (appServerResponse.httpCode == 200
                        || (400 <= appServerResponse.httpCode && appServerResponse.httpCode < 500)) {
                    // Reads the whole body in 4096-char chunks until read returns -1; a read of 0
                    // appends nothing and the loop continues.
                    char[] buf = new char[4096];
                    StringBuilder bodyStringBuilder = new StringBuilder();
                    Reader in = response.body().charStream();
                    int nn;
                    do {
                        nn = in.read(buf);
                        if (0 < nn) {
                            bodyStringBuilder.append(buf, 0, nn);
                        }
                    } while (0 <= nn);
                    responseBody = bodyStringBuilder.toString();
                    int size = responseBody.length();
                    // Among 2xx codes only 200 reaches this point, so this branch handles a 200
                    // and the else branch a 4xx.
                    if (response.isSuccessful()) {
                        BusProvider.getInstance().post(new NetworkRequestEvent(response, url.getPath()));
                        // size > 1 requires at least two characters, such as "{}"; an empty or
                        // one-character body counts as success without parsing. A parse failure
                        // keeps the previous object without setting isSuccess.
                        if (1 < size && responseType != null) {
                            try {
                                appServerResponse = gson.fromJson(responseBody, responseType);
                                appServerResponse.isSuccess = true;
                                appServerResponse.rawBody = responseBody;
                            } catch (JsonSyntaxException e) {
                                CLog.e("AppServerAsyncTask", taskId + " Json parse failure tag=" + tag + " body=" + responseBody);
                            }
                        } else {
                            appServerResponse.isSuccess = true;
                        }
                    } else {
                        if (1 < size) {
                            try {
                                // A 4xx body that is not valid error JSON leaves errorResult null,
                                // so isUnauthorized returns false.
                                appServerResponse.errorResult = gson.fromJson(responseBody, errorResponseType);
                            } catch (JsonSyntaxException e) {
                                appServerResponse.errorResult = null;
                            }
                        }
                    }
                    // Stored again because a successful parse replaced the object that held the
                    // earlier httpCode.
                    appServerResponse.httpCode = response.code();
                } else {
                    CLog.e("AppServerAsyncTask", "Unexpected error code " + appServerResponse.httpCode);
                }
            } while (false);
            if ( ServiceConfiguration.LOG_RAW_HTTP ) {
                CLog.i("AppServerAsyncTask", appServerResponse.httpCode + " " + method + " " + url.toString() + " " + postBody + " " + responseBody);
            }
        } finally
        {
            // Closing the body releases the connection on every path, including exceptions; a
            // failure in close is rethrown unchecked.
            try {
                if ( response != null && response.body() != null ) {
                    response.body().close();
                }
            } catch (Throwable t) {
                throw sneakyRethrow(t);
            }
        }
        return appServerResponse;
    }

    /**
     * The class-level lock keeps ids unique across threads; the first id is 0.
     */
    private static synchronized int nextTaskId() {
        int id = taskCounter;
        taskCounter += 1;
        return id;
    }

    /**
     * Builds "?key=value&key2=value2" from the parameters, or "" when there are none. Values are
     * URL-encoded, in HashMap iteration order.
     */
    private String buildQueryString() {

        if (parameters == null || parameters.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // length > 1 means an entry already follows the "?", so "&" goes before every entry
            // after the first; keys are appended unencoded.
            if (sb.length() > 1) {
                sb.append("&");
            }
            sb.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * True only for an error body whose code is NOT_AUTHORIZED; a missing or unparseable error
     * body gives false.
     */
    private boolean isUnauthorized(T result) {
        if (result.errorResult == null) {
            return false;
        }
        return result.errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }
}
