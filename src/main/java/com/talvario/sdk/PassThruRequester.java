package com.talvario.sdk;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorInfo;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p>
 * Performs network requests to the backend.
 * <p>
 * Relies on a shared OkHttp client, and an in-disk cache, within an application's private data directory. See
 * {@link #getHttpClient} for implementation details around HTTP caching.
 */
public class PassThruRequester {

    /**
     * Each method maps to the status code the backend returns on success: 200 for GET, PUT and
     * PATCH, 201 for POST, and 204 for DELETE.
     */
    public enum REQUEST_METHOD {
        GET (HttpURLConnection.HTTP_OK),
        POST (HttpURLConnection.HTTP_CREATED),
        PUT (HttpURLConnection.HTTP_OK),
        PATCH (HttpURLConnection.HTTP_OK),
        DELETE (HttpURLConnection.HTTP_NO_CONTENT);

        int successResponse;

        REQUEST_METHOD(int successResponse) {
            this.successResponse = successResponse;
        }

        public int getSuccessHttpResponseCode() {
            return successResponse;
        }
    }

    /**
     * Every instance in the process shares this client, and clientLock guards it. The first
     * instance to make a request fixes the cache directory and size. Once the client exists, the
     * cacheSizeMb of later instances has no effect.
     */
    private static OkHttpClient sharedHttpClient;

    private final Context context;
    private final Configuration configuration;
    /**
     * Used only as the max-stale limit of the cache-only GET step. A cached response that is past
     * its freshness by more than this many days is not served from the cache.
     */
    private final int maxStaleDays;
    private final int cacheSizeMb;

    /**
     * Only get(Context) sets this. The public constructors create independent instances with their
     * own counters and event subject, though they still share the HTTP client.
     */
    private static PassThruRequester instance;
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final Object clientLock = new Object();

    /**
     * Per-instance counters used only for logging: requestCount numbers each request, and
     * clientUseCount paces logCacheStats.
     */
    private int requestCount = 0;
    private int clientUseCount = 0;
    /**
     * Receives one NetworkRequestEvent for each request of this instance that got a response.
     * Subscribers are called on the thread that made the request.
     */
    private final PublishSubject<NetworkRequestEvent> eventSubject = PublishSubject.create();

    private final InternalConfiguration internalConfiguration;

    /**
     * Returns a singleton instance of the pass through requester with default staleness days and cache size
     * @param context ctx
     * @return singleton instance of the pass through requester
     */
    public static synchronized PassThruRequester get(Context context) {
        // The first caller's context is kept for the life of the process; contexts passed on later
        // calls are ignored.
        if (instance == null) {
            instance = new PassThruRequester(context);
        }
        return instance;
    }

    /**
     * Clears the shared okhttp client's http cache.
     */
    public void clearHttpCache() throws IOException {
        // If no request has run yet, this first creates the shared client and its disk cache, so
        // this call can be the one that fixes the cache size.
        OkHttpClient client = getHttpClient();
        Cache cache = client.cache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    // defaults to a 3 day max staleness and 10mb disk cache
    public PassThruRequester(Context context) {
        this(context, AppConfiguration.getConfiguration(context));
    }

    /**
     * Create a pass through requester with control over max staleness and cache size
     * @param context ctx
     * @param maxStaleDays max days the http cache data is considered good enough to not be revalidated with the server
     * @param cacheSizeMb max disk cache size dedicated to http process
     */
    public PassThruRequester(Context context, int maxStaleDays, int cacheSizeMb) {
        this(context, AppConfiguration.getConfiguration(context), maxStaleDays, cacheSizeMb);
    }

    public PassThruRequester(Context context, Configuration configuration) {
        // Defaults are 3 days of max staleness and a 10 MB disk cache.
        this(context, configuration, 3, 10);
    }

    /**
     * Result of parsePath: the path without a leading slash or query, plus the parameters cut from
     * the query.
     */
    public static class PathSpec {
        String path;
        Map<String, String> queryParams;
    }

    /**
     *
     * @param context ctx
     * @param configuration {@link Configuration}
     * @param maxStaleDays max days the http cache data is considered good enough to not be revalidated with the server
     * @param cacheSizeMb max disk cache size dedicated to http process
     */
    public PassThruRequester(Context context, Configuration configuration, int maxStaleDays, int cacheSizeMb) {
        this.context = context;
        this.configuration = configuration;
        this.internalConfiguration = InternalConfiguration.get(context);
        this.maxStaleDays = maxStaleDays;
        this.cacheSizeMb = cacheSizeMb;
    }

    /**
     * Post a generic JSON object to a server
     *
     * @param path             path suffix to add to server root endpoint
     * @param obj              object to serialize out as a JSON object with Gson
     * @param requestType      Reflection type signature of the input request object
     * @param getResponseType  Reflection type signature of the expected AppServerResponse return type
     * @param observer         Observer that will be notified of success (or any errors)
     */
    public <S, T extends AppServerResponse> void post(String path, S obj, Type requestType, Type getResponseType, Observer<T> observer) {
        // Passes no Gson, URL parameters or extra headers. The null mainThread means the observer
        // is notified on the main thread only when this is called from it.
        post(path, null, obj, requestType, null , null, getResponseType, observer, null);
    }


    /**
     * Perform an asynchronous (RxJava-based) POST request to an app server with the specified path and url parameters. Exceptions
     * may be sent via onError to the Observer<T> callers will need to check.
     *
     * @param path             path suffix to add to server root endpoint
     * @param gson             Gson used for the request and response, or null for the default one
     * @param obj              object to serialize out as a JSON object with Gson
     * @param requestType      Reflection type signature of the input request object
     * @param urlParams        extra URL parameters to embed in the request URL.
     * @param moreHeaders      extra headers if needed
     * @param getResponseType  Reflection type signature of the expected AppServerResponse return type
     * @param observer         Observer that will be notified of success (or any errors)
     * @param mainThread       whether to notify the observer on the main thread, or null to follow the calling thread
     */
    public <S, T extends AppServerResponse> void post(final String path, final Gson gson, final S obj, final Type requestType,
                                                      final Map<String, String> urlParams, final Map<String, String> moreHeaders,
                                                      final Type getResponseType,
                                                      final Observer<T> observer,
                                                      final Boolean mainThread) {
        CLog.d("PassThru", "post " + path);

        final Scheduler rxScheduler;
        // The scheduler is chosen here, on the caller's thread, because the work below runs on io
        // threads, where Looper.myLooper() no longer identifies the caller.
        if (mainThread == null) {
            // follow the calling thread if not specified
            if (Looper.myLooper() == Looper.getMainLooper()) {
                rxScheduler = AndroidSchedulers.mainThread();
            } else {
                rxScheduler = Schedulers.io();
            }
        } else {
            if (mainThread == true) {
                rxScheduler = AndroidSchedulers.mainThread();
            } else {
                rxScheduler = Schedulers.io();
            }
        }

        // create an observable that serializes out our input obj to JSON
        // and forwards it on to the actual request
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    String body;
                    // A null obj or a null requestType sends an empty JSON object as the body, so
                    // POST never gets a null body.
                    if (obj != null && requestType != null) {
                        // a String requestType means the obj is already a JSON string
                        if (requestType.equals(String.class)) {
                            CLog.d("PassThru", "POST string " + obj);
                            body = (String) obj;
                        } else {
                            Gson gsonToUse = gson;

                            if (gsonToUse == null) {
                                gsonToUse = GsonHelper.getGson();
                            }

                            body = gsonToUse.toJson(obj, requestType);
                            CLog.d("PassThru", "POST jsonified " + body);
                        }
                    } else {
                        CLog.d("PassThru", "POST empty body");
                        body = "{}";
                    }

                    // Exactly one body is emitted; the request itself starts in onNext below, not
                    // in onComplete.
                    e.onNext(body);
                    e.onComplete();
                } catch (Exception ex) {
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    } else {
                        CLog.w("PassThru", "POST but no active subscriber");
                    }
                }
            }
        })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(new Observer<String>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    CLog.d("PassThru", "POST onSubscribe");
                }

                @Override
                public void onNext(final String body) {
                    CLog.d("PassThru", "POST onNext [" + path + "] body=[" + body + "]");
                    // Runs the POST on an io thread and hands each emitted body, or the failure,
                    // to a new ResponseForwarder, which parses it and notifies observer on
                    // rxScheduler.
                    Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> e) throws Exception {
                            try {
                                CLog.d("PassThru", "POST onNext [" + path + "], starting request");

                                executeRequest(PassThruRequester.REQUEST_METHOD.POST, e,
                                        path, urlParams, moreHeaders, body);
                            } catch (Exception ex) {
                                if (!e.isDisposed()) {
                                    e.onError(ex);
                                } else {
                                    CLog.w("PassThru", "POST but no active subscriber");
                                }
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(createResponseObserver(path, getResponseType, gson, observer, rxScheduler));
                }

                @Override
                public void onError(final Throwable e) {
                    CLog.d("PassThru", "POST onError " + e.getMessage());

                    // forward the error to the observer on the requested scheduler through a nested observable
                    Observable.create(new ObservableOnSubscribe<T>() {
                        @Override
                        public void subscribe(ObservableEmitter<T> t) throws Exception {
                            if (!t.isDisposed()) {
                                t.onError(e);
                            } else {
                                CLog.w("PassThru", "POST to [" + path + "] discarded due to observer disposed ");
                            }
                        }
                    })
                   .subscribeOn(Schedulers.io())
                   .observeOn(rxScheduler)
                   .subscribe(observer);
                }

                // ignore onComplete() ... response will have propagated out via onNext()
                @Override
                public void onComplete() {
                    CLog.d("PassThru", "POST onComplete");
                }
            });
    }

    /**
     * Creates a response observer for after an async request completes. Shared by all callers of the async API.
     * @return Created {@link Observer} ready to perform response JSON work.
     */
    private <T extends AppServerResponse> Observer<String> createResponseObserver(final String path, final Type getResponseType, final Gson gson, final Observer<T> observer, final Scheduler rxScheduler) {
        // create a subscriber for after our HTTP request completes
        // this is job of turning the JSON response into a POJO to be forwarded up to the original caller
        return new ResponseForwarder(this, gson, getResponseType, path, rxScheduler, observer);
    }

    /**
     * Perform an asynchronous (RxJava-based) GET request to an app server with default URL parameters. Exceptions
     * may be sent via onError to the Observer<T> callers will need to check.
     * <p>
     * The http response will be cached per the default OkHttp settings (see {@link #getHttpClient()})
     *
     * @param path     relative URL to connect to
     * @param observer Observer that will be notified of success (or any errors)
     */
    public <T extends AppServerResponse> void get(String path, final Type getResponseType, final Observer<T> observer) {
        get(path, null, null, null, getResponseType, observer, null);
    }

    /**
     * Perform an asynchronous (RxJava-based) GET request to an app server with the specified path and url parameters. Exceptions
     * may be sent via onError to the Observer<T> callers will need to check.
     * <p>
     * The http response will be cached per the default OkHttp settings (see {@link #getHttpClient()})
     *
     * @param path             relative path to add to server root endpoint
     * @param urlParams        url params to add to the url if needed
     * @param moreHeaders      extra headers if needed
     * @param getResponseType  Reflection type signature of the expected AppServerResponse return type
     * @param observer         Observer that will be notified of success (or any errors)
     * @param mainThread       whether to notify the observer on the main thread, or null to follow the calling thread
     */
    public <T extends AppServerResponse> void get(String path, final Map<String, String> urlParams, Map<String, String> moreHeaders, final Gson gson, final Type getResponseType, final Observer<T> observer, Boolean mainThread) {
        final Scheduler rxScheduler;
        if (mainThread == null) {
            // follow the calling thread if not specified
            if (Looper.myLooper() == Looper.getMainLooper()) {
                rxScheduler = AndroidSchedulers.mainThread();
            } else {
                rxScheduler = Schedulers.io();
            }
        } else {
            if (mainThread == true) {
                rxScheduler = AndroidSchedulers.mainThread();
            } else {
                rxScheduler = Schedulers.io();
            }
        }

        get(path, urlParams, moreHeaders)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(createResponseObserver(path, getResponseType, gson, observer, rxScheduler));
    }

    /**
     * Perform an asynchronous (RxJava-based) GET request to an app server with the specified path and url parameters. Exceptions
     * may be sent via onError to the Observer<String> callers will need to check.
     * <p>
     * The http response will be cached per the default OkHttp settings (see {@link #getHttpClient()})
     *
     * @param path             relative path to add to server root endpoint
     * @param urlParams        url params to add to the url if needed
     * @param moreHeaders      extra headers if needed to plug in, e.g. X-Cmt-Api-Key
     */
    public Observable<String> get(final String path, final Map<String, String> urlParams, final Map<String, String> moreHeaders) {
        // Cold: every subscription runs the request again. It may emit the cached body and then a
        // differing network body. It completes after the network response, or after a network
        // IOException if a cached body was already emitted.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    executeRequest(REQUEST_METHOD.GET, e, path, urlParams, moreHeaders, null);
                } catch (Exception ex) {
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    } else {
                        CLog.e("PassThru", "Exceptions from passthrurequester on GET but no active subscriber", ex);
                    }
                }
            }
        });
    }

    /**
     * Perform an asynchronous (RxJava-based) POST request to an app server with the specified path and request body. Exceptions
     * may be sent via onError to the Observer<String> callers will need to check.
     *
     * @param path             relative path to add to server root endpoint
     * @param urlParams        url params to add to the url if needed
     * @param moreHeaders      extra headers if needed
     * @param requestBody      the data being POSTed by the request
     */
    public Observable<String> post(final String path, final Map<String, String> urlParams, final Map<String, String> moreHeaders, final String requestBody) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    executeRequest(REQUEST_METHOD.POST, e, path, urlParams, moreHeaders, requestBody);
                } catch (Exception ex) {
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    } else {
                        CLog.e("PassThru", "Exceptions from passthrurequester on POST but no active subscriber", ex);
                    }
                }
            }
        });
    }


    /**
     * Subscribe to all future network requests made by the PassThruRequester.
     */
    public void subscribeToFutureEvents(Observer<NetworkRequestEvent> observer) {
        // Only requests made by this instance are published, starting from now; PublishSubject
        // does not replay earlier events.
        eventSubject.subscribe(observer);
    }

    /**
     * <p>
     * Perform an asynchronous (RxJava-based) request to an app server with the specified method, path, and url parameters. Exceptions
     * may be sent via onError to the Observer<String> callers will need to check.
     *
     * @param method           HTTP method of the request, e.g. GET, PUT, etc
     * @param path             relative path to add to server root endpoint
     * @param urlParams        url params to add to the url if needed
     * @param moreHeaders      extra headers if needed to plug in, e.g. X-Cmt-Api-Key
     * @param body             json request body
     */
    public Observable<String> request(final REQUEST_METHOD method, final String path, final Map<String, String> urlParams,  final Map<String, String> moreHeaders, final String body) {

        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    executeRequest(method, e, path, urlParams, moreHeaders, body);
                } catch (Exception ex) {
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    } else {
                        CLog.e("PassThru", "Exceptions from passthrurequester from " + method + " but no active subscriber", ex);
                    }
                }
            }
        });
    }

    /**
     * Block the calling thread until the synchronous server request returns with a success or
     * failure response.
     * <p/>
     * Error responses that parse as {@link com.talvario.sdk.types.AppServerResponseException} are thrown.
     * <p/>
     * For GET requests the cache is tried first, and the result tells the caller whether
     * the cached response was used.
     *
     * @param path        path suffix to add to server path
     * @param reqBody     json string to post if appropriate, null otherwise
     *
     */
    public SynchronousResponse synchronousRequest(final REQUEST_METHOD method, final String path, final Map<String, String> urlParams, final Map<String, String> moreHeaders, final String reqBody) throws Exception {
        CLog.v("PassThru", nextRequestNumber() + " " + method + " " + path);

        Response resp1 = null;
        Response resp2 = null;
        SynchronousResponse output = null;
        boolean cacheOk = false;

        try {
            final OkHttpClient client = getHttpClient();

            logCacheStats(client);

            // first, perform a local (force-cache) request against the cache and see if it exists
            if (REQUEST_METHOD.GET == method) {
                // onlyIfCached keeps this step off the network. When nothing usable is in the
                // cache, OkHttp answers 504, which is not successful and leaves output null.
                Request.Builder builder = buildRequest(path, urlParams, moreHeaders).cacheControl(new CacheControl.Builder().onlyIfCached().maxStale(maxStaleDays, TimeUnit.DAYS).build());
                applyRequestBody(method, builder, reqBody);
                Request request = builder.build();

                if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.i("PassThru", "Making first HTTP request: " + HttpUtils.prettyPrint(request, reqBody, internalConfiguration.isFullHttpBodyLoggingEnabled()));
                }

                resp1 = client.newCall(request).execute();

                if (resp1.isSuccessful()) {
                    String respBody = resp1.body().string();

                    if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
                        CLog.i("PassThru", "Receiving first HTTP response: " + HttpUtils.prettyPrint(resp1, respBody));
                    }
                    // Lets a network IOException below fall back to this cached response.
                    cacheOk = true;
                    output = SynchronousResponse.create(respBody, true, resp1.code());
                }
            }

            // then perform the same request against the network so that
            // we can get more fresh data from the server
            try {
                Request.Builder builder = buildRequest(path, urlParams, moreHeaders);
                applyRequestBody(method, builder, reqBody);
                Request request = builder.build();

                if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.i("PassThru", "Making second HTTP request: " + HttpUtils.prettyPrint(request, reqBody, internalConfiguration.isFullHttpBodyLoggingEnabled()));
                }

                resp2 = client.newCall(request).execute();

                // Any status below 200, or from 400 up, is an error; 3xx responses count as
                // success.
                if ((resp2.code() < HttpURLConnection.HTTP_OK) ||
                        (resp2.code() >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                    String respBody = resp2.body().string();

                    AppServerResponseException exceptionResponse;
                    try {
                        // A body that parses with an errorCode is thrown as
                        // AppServerResponseException with the HTTP code set. A body that fails to
                        // parse or has no errorCode is returned raw, with isCached false and the
                        // error status, so callers must check httpCode. In both cases any cached
                        // output is dropped.
                        exceptionResponse = GsonHelper.getGson().fromJson(respBody, AppServerResponseException.class);
                        if (exceptionResponse == null || exceptionResponse.errorCode == null) {
                            // gson returns null for an empty body and sets members to null rather than throwing
                            // an exception when it can't populate, so treat that as a parse failure and return the raw body
                            throw new JsonParseException(respBody);
                        }
                        exceptionResponse.httpCode = resp2.code();
                    } catch (JsonParseException e) {
                        output = SynchronousResponse.create(respBody, false, resp2.code());
                        return output;
                    } catch (Exception e) {
                        throw e;
                    }
                    throw exceptionResponse;

                } else {
                    String respBody = resp2.body().string();

                    if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
                        CLog.i("PassThru", "Receiving second HTTP response: " + HttpUtils.prettyPrint(resp2, respBody));
                    }

                    // if the network returned the same contents as the cache, keep the cached response
                    if (null != output && REQUEST_METHOD.GET == method &&
                            ((output != null && (resp2.networkResponse() != null && resp2.networkResponse().code() == HttpURLConnection.HTTP_NOT_MODIFIED) ||
                                    respBody.equals(output.response)))) {
                        CLog.d("PassThru", "contents unchanged, returning cached response");
                    } else {
                        output = SynchronousResponse.create(respBody, false, resp2.code());
                    }
                }
            } catch (IOException e) {
                // Only I/O failures fall back to the cache. They are rethrown for a GET whose
                // cache step failed, and for every other method.
                if (cacheOk) {
                    Log.w("PassThru", "ignoring because cache OK " + e.toString());
                } else {
                    throw e;
                }
            }
            return output;

        } finally {
            // release the response bodies and publish the request on the event bus
            if (resp1 != null) {
                ResponseBody resp1Body = resp1.body();
                if (resp1Body != null) {
                    resp1Body.close();
                }
            }
            if (resp2 != null) {
                // The event goes out even for an error status or an exception thrown above, as
                // long as a response arrived. It carries the network response when there is one,
                // and the cache-only response otherwise.
                postRequestEvent(resp2, path);
                ResponseBody resp2Body = resp2.body();
                if (resp2Body != null) {
                    resp2Body.close();
                }
            } else if (resp1 != null) {
                postRequestEvent(resp1, path);
            }
        }
    }

    /**
     * Splits off an optional query written after "/?". For "/trips/?limit=5&page=2" the path is
     * "trips/" and the parameters are limit=5 and page=2; the trailing slash is kept. A "?"
     * without a slash before it stays in the path.
     */
    private PathSpec parsePath(String rawPath) {
        String path = rawPath;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        PathSpec spec = new PathSpec();
        Map<String, String> queryParams = new HashMap<String, String>();
        int queryIndex = path.indexOf("/?");
        if (queryIndex >= 0) {
            String[] queryParts = path.substring(queryIndex + 2).split("&");
            for (String param : queryParts) {
                // Each parameter needs an '='; without one, nv[1] throws
                // ArrayIndexOutOfBoundsException. Any text after a second '=' is dropped.
                String[] nv = param.split("=");
                queryParams.put(nv[0].trim(), nv[1].trim());
            }
            path = path.substring(0, queryIndex + 1);
        }
        spec.path = path;
        spec.queryParams = queryParams;

        return spec;
    }

    private Request.Builder buildRequest(String rawPath, Map<String, String> urlParams, final Map<String, String> moreHeaders) throws MalformedURLException {
        Request.Builder builder = new Request.Builder();

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();

        PathSpec spec = parsePath(rawPath);
        String path = spec.path;
        Map<String, String> queryParams = spec.queryParams;
        // Merges into the caller's map, which gains the path's parameters, so that map must be
        // mutable. On a name clash the path's value wins.
        if (urlParams != null) {
            urlParams.putAll(queryParams);
        } else {
            urlParams = queryParams;
        }

        // plain http endpoints are given as host:port, https endpoints as a host only
        if (configuration.getEndpoint().startsWith("http://")) {
          String[] parts = configuration.getEndpoint().replace("http://", "").replace("/", "").split(":");

          String host = parts[0];
          int port = Integer.parseInt(parts[1]);

          // setup the url with the above
          urlBuilder.scheme("http").host(host).port(port);

        } else {
          // Only the scheme prefix is stripped, so an https endpoint must be a bare host name with
          // no port or path.
          urlBuilder.scheme("https").host(configuration.getEndpoint().replace("https://", ""));
        }

        // append resource path to normalized base url
        urlBuilder.addPathSegments(path);

        // pack the optional remaining url params in if desired
        if (urlParams != null) {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        builder.url(urlBuilder.build());

        // callers may supply their own api key header
        if (moreHeaders == null || !moreHeaders.containsKey("X-Cmt-Api-Key")) {
            // If the caller supplies its own key, it is added in the loop below instead.
            builder.addHeader("X-Cmt-Api-Key", configuration.getApiKey());
        }
        // addHeader appends rather than replaces, so a caller header with one of these names is
        // sent as a second value.
        builder.addHeader("X-Cmt-Deviceid", configuration.getDeviceID());
        builder.addHeader("X-Cmt-Version", configuration.getAppVersion() + "/android/" + configuration.getSdkVersion());
        builder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());

        String sessionId = UserManager.get(context).getSecretsProvider().getSessionId();
        // The request is still sent, just without the session header.
        if (sessionId != null) {
            builder.addHeader("X-Cmt-Session-id", sessionId);
        } else {
            CLog.w("PassThru", "Session id is null -- Request.Builder does not include the required headers");
        }

        if (moreHeaders != null) {
            for (Map.Entry<String, String> entry : moreHeaders.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return builder;
    }

    /**
     * Returns the shared OkHttp client, creating it with a disk cache in the app's private data directory
     * on first use. If that fails, no client is kept and this call throws; a later call tries again.
     */
    private OkHttpClient getHttpClient() throws IOException {
        synchronized(clientLock) {
            if (sharedHttpClient == null) {
                CLog.v("PassThru", "creating http client");

                try {
                    // Create the http cache
                    File cacheDir = context.getDir("react_okhttp_cache", Context.MODE_PRIVATE);
                    // Converts megabytes to bytes: 10 gives 10,485,760. In int arithmetic, 2048 MB
                    // or more overflows.
                    int cacheSize = cacheSizeMb * 1024 * 1024;
                    final Cache cache = new Cache(cacheDir, cacheSize);
                    // Reads the cache journal now, under the lock; an IOException here lands in
                    // the catch below.
                    cache.initialize();

                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

                    // install the TrustKit SSL socket factory
                    TrustKitManager.get().addSslSocketFactory(builder);

                    builder.cache(cache);

                    sharedHttpClient = builder.build();

                    CLog.v("PassThru", "created http client");
                } catch (Exception e) {
                    // No client is kept, so this request fails and a later call tries the setup
                    // again.
                    CLog.e("PassThru", "getHttpClient", e);
                    throw new IOException("getHttpClient", e);
                }
            }

            return sharedHttpClient;
        }
    }

    /**
     * GET never sends a body, and DELETE sends one only when given. POST, PUT and PATCH always
     * send body as UTF-8 JSON, so callers pass a non-null string for them.
     */
    private void applyRequestBody(REQUEST_METHOD method, Request.Builder builder, String body) {
        switch (method) {
            case GET:
                // do nothing
                break;
            case POST:
                builder.post(RequestBody.create(jsonMediaType, body));
                break;
            case PUT:
                builder.put(RequestBody.create(jsonMediaType, body));
                break;
            case DELETE:
                if (body != null) {
                    builder.delete(RequestBody.create(jsonMediaType, body));
                } else {
                    builder.delete();
                }
                break;
            case PATCH:
                builder.patch(RequestBody.create(jsonMediaType, body));
                break;
        }
    }

    /**
     * Drives one subscription: for GET it may emit a cached body, then the network body if it
     * differs, then completes. Error statuses, an open circuit breaker, and I/O failures without a
     * cached body are thrown to the caller, which passes them to onError.
     */
    private void executeRequest(REQUEST_METHOD method, ObservableEmitter<String> e, String path, Map<String, String> urlParams,  Map<String, String> moreHeaders, String body) throws Exception {

        Response resp1 = null;
        Response resp2 = null;
        try {
            CLog.v("PassThru", nextRequestNumber() + " " + method + " " + path);

            String resp1Body = null;
            boolean cacheOk = false;

            OkHttpClient client = getHttpClient();

            logCacheStats(client);

            // GET requests first forward a cached response if there is one
            if (REQUEST_METHOD.GET == method) {
                Request.Builder builder = buildRequest(path, urlParams, moreHeaders).cacheControl(new CacheControl.Builder().onlyIfCached().maxStale(maxStaleDays, TimeUnit.DAYS).build());
                applyRequestBody(method, builder, body);
                Request request = builder.build();

                if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.di("PassThru", "request", "Making HTTP request: " +
                            HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
                }

                resp1 = client.newCall(request).execute();

                CLog.d("PassThru", "code1=" + resp1.code());

                if (resp1.isSuccessful()) {
                    // If the subscriber is gone after the cache step, the network request is
                    // skipped entirely; the finally block still publishes the cache-only response.
                    if (!e.isDisposed()) {
                        resp1Body = resp1.body().string();

                        if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
                            CLog.di("PassThru", "response", "Receiving HTTP response: " +
                                    HttpUtils.prettyPrint(resp1, resp1Body));
                        }

                        e.onNext(resp1Body);
                        cacheOk = true;
                    } else {
                        CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                        return;
                    }
                }

            }

            // then make the request against the network, unless the circuit breaker is open
            try {
                CircuitBreaker circuitBreaker = CircuitBreaker.get(internalConfiguration);
                // While the breaker is open, no request is sent, and subscribers get a 500
                // INTERNAL_ERROR AppServerResponseException instead.
                if (circuitBreaker.isCircuitClosed()) {

                    Request.Builder builder = buildRequest(path, urlParams, moreHeaders);
                    applyRequestBody(method, builder, body);
                    Request request = builder.build();

                    if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                        CLog.di("PassThru", "request", "Making HTTP request: " +
                                HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
                    }

                    resp2 = client.newCall(request).execute();

                    CLog.d("PassThru", "code2=" + resp2.code());

                    // Any code from 200 to 399 counts as success here, for every method.
                    if ((resp2.code() >= HttpURLConnection.HTTP_OK) &&
                        (resp2.code() < HttpURLConnection.HTTP_BAD_REQUEST)) {
                        if (!e.isDisposed()) {
                            String resp2Body = resp2.body().string();

                            if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
                                CLog.di("PassThru", "response", "Receiving HTTP response: " +
                                        HttpUtils.prettyPrint(resp2, resp2Body));
                            }

                            // An identical network body is not emitted again, so the subscriber is
                            // not notified twice with the same data.
                            if (resp1Body == null || !resp2Body.equals(resp1Body)) {
                                e.onNext(resp2Body);
                            } else {
                                CLog.d("PassThru", "contents unchanged");
                            }

                            e.onComplete();
                        } else {
                            CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                        }
                        // The breaker gets the status even when the subscriber was already
                        // disposed.
                        circuitBreaker.onServerRequestComplete(resp2.code());
                    } else {
                        NetworkException exceptionResponse = null;

                        try {
                            // Unlike in synchronousRequest, a body without errorCode still becomes
                            // an AppServerResponseException. An empty or unparseable body ends in
                            // a NetworkException that carries only the status code.
                            exceptionResponse = GsonHelper.getGson().fromJson(resp2.body().string(), AppServerResponseException.class);
                            exceptionResponse.httpCode = resp2.code();
                        } catch (Exception ex) {
                            exceptionResponse = new NetworkException(resp2.code());
                        }

                        // this request was completed, say so before throwing
                        circuitBreaker.onServerRequestComplete(resp2.code());

                        throw exceptionResponse;
                    }

                } else {
                    CLog.v("PassThru", "Could not make request because circuit is open");
                    AppServerErrorInfo errorInfo = new AppServerErrorInfo();
                    AppServerResponseException circuitOpenError = new AppServerResponseException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                            AppServerErrorCode.INTERNAL_ERROR,
                            errorInfo,
                            "Internal Server Error",
                            "");
                    throw circuitOpenError;
                }


            } catch (IOException ioe) {
                // A cached body already went out, so an I/O failure on the network step completes
                // the stream normally.
                if (cacheOk) {
                    Log.w("PassThru", "ignoring because cache OK " + ioe.toString());
                    if (!e.isDisposed()) {
                        e.onComplete();
                    } else {
                        CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                    }
                } else {
                    throw ioe;
                }
            }
        } finally {
            // release the response bodies and publish the request on the event bus
            if (resp1 != null) {
                ResponseBody resp1Body = resp1.body();
                if (resp1Body != null) {
                    resp1Body.close();
                }
            }
            if (resp2 != null) {
                postRequestEvent(resp2, path);
                ResponseBody resp2Body = resp2.body();
                if (resp2Body != null) {
                    resp2Body.close();
                }
            } else if (resp1 != null) {
                postRequestEvent(resp1, path);
            }
        }
    }

    private synchronized int nextRequestNumber() {
        return ++requestCount;
    }

    private void postRequestEvent(Response response, String path) {
        synchronized (eventSubject) {
            eventSubject.onNext(new NetworkRequestEvent(response, path));
        }
    }

    private synchronized void logCacheStats(OkHttpClient client) {
        clientUseCount++;
        // Logs OkHttp's cumulative cache counters on every tenth use, such as the 10th, 20th and
        // 30th.
        if (clientUseCount % 10 == 0 && client.cache() != null) {
            Cache cache = client.cache();
            CLog.i("PassThru", "cache taskCount=" + clientUseCount +
                    " hitCount=" + cache.hitCount() +
                    " requestCount=" + cache.requestCount() +
                    " networkCount=" + cache.networkCount());
        }
    }

    /**
     * Raw string body of a response, along with whether it came from the cache and its HTTP status code.
     */
    public static class SynchronousResponse {
        /**
         * isCached is true only when a successful cache-only GET was kept, because the network
         * failed with an IOException, answered 304, or returned the same body. httpCode is the
         * status of whichever response the body came from.
         */
        public final String response;
        public final boolean isCached;
        public final int httpCode;

        private SynchronousResponse(String response, boolean isCached, int httpCode) {
            this.response = response;
            this.isCached = isCached;
            this.httpCode = httpCode;
        }

        public static SynchronousResponse create(String response, boolean isCached, int httpCode) {
            return new SynchronousResponse(response, isCached, httpCode);
        }
    }
}
