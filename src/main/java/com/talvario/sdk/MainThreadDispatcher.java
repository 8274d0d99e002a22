package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * All remote actions come in here to be dispatched, if needed, onto the main thread
 */
abstract class MainThreadDispatcher {
    protected final static Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainThreadDispatcher() {
    }

    public abstract void handleAction(final RemoteAction a);

    protected void post(Runnable r) {
        // Always queues, so the action runs later even when called on the main thread.
        mainHandler.post(r);
    }
}
