package com.talvario.sdk.types;

import okhttp3.Response;

/**
 * Published for each app-server request that got a response.
 */
public class NetworkRequestEvent {
    public final Response response;
    public final String path;

    public NetworkRequestEvent(Response response, String path) {
        this.response = response;
        this.path = path;
    }
}
