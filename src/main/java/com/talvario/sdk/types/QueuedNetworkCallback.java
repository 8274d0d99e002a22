package com.talvario.sdk.types;

/**
 * Callback of a queued app-server task: told when the task is queued or skipped, when the server
 * de-authorized the user, and (through post) of the result.
 */
public interface QueuedNetworkCallback<T> extends Callback<T> {
    void enqueued();

    void skipped();

    void deauthorized(T result);
}
