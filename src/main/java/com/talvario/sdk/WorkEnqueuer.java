package com.talvario.sdk;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

/**
 * A component that enqueues WorkManager work and keeps the last request it made.
 */
interface WorkEnqueuer {
    EnqueuedWorkRequest getLastWorkRequest();
}
