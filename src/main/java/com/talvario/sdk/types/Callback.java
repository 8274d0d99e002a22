package com.talvario.sdk.types;

/**
 * Receives the result of a load or request.
 */
public interface Callback<T> {
    void post(T result);
}
