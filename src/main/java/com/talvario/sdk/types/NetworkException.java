package com.talvario.sdk.types;

/**
 * A request that got an HTTP status the caller treats as a failure.
 */
public class NetworkException extends Exception {
    public int httpCode;

    public NetworkException(int httpCode) {
        super("httpCode=" + httpCode);
        this.httpCode = httpCode;
    }
}
