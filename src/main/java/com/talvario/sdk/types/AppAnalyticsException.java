package com.talvario.sdk.types;

/**
 * An analytics event that cannot be built.
 */
public class AppAnalyticsException extends Exception {

    public AppAnalyticsException(String message) {
        super(message);
    }
}
