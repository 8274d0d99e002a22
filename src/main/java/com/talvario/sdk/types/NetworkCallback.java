package com.talvario.sdk.types;

import com.talvario.sdk.CLog;

/**
 * QueuedNetworkCallback for callers that only want the result: queueing, skipping and
 * de-authorization are only logged (post follows a de-authorization anyway).
 */
public abstract class NetworkCallback<T> implements QueuedNetworkCallback<T> {
    public static final String TAG = "NetworkCallback";

    @Override
    public void enqueued() {
        CLog.v(TAG, "enqueued");
    }

    @Override
    public void skipped() {
        CLog.v(TAG, "skipped");
    }

    @Override
    public void deauthorized(T result) {
        CLog.i(TAG, "deauthorized " + result);
    }
}
