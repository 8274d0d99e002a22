package com.talvario.sdk.types;

/**
 * Base of every app-server response. The fields are set by the SDK after the body is parsed and
 * are never part of the JSON (transient).
 */
public class AppServerResponse {
    public transient boolean isSuccess;
    public transient int httpCode;
    public transient AppServerResponseException errorResult;
    public transient String rawBody;

    @Override
    public String toString() {
        return "AppServerResponse{" +
                "isSuccess=" + isSuccess +
                ", httpCode=" + httpCode +
                ", errorResult=" + errorResult +
                '}';
    }
}
