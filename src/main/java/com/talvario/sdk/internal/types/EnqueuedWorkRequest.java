package com.talvario.sdk.internal.types;

import androidx.work.Operation;

import java.util.UUID;

/**
 * A WorkManager request id and the operation that enqueued it.
 */
public class EnqueuedWorkRequest {
    public final UUID id;
    public final Operation operation;

    public EnqueuedWorkRequest(UUID id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }
}
