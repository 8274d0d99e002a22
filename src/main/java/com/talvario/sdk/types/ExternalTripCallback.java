package com.talvario.sdk.types;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Result of an external trip start or stop. Each callback gets its own id for the log.
 */
public abstract class ExternalTripCallback {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public final int id = sNextId.getAndIncrement();

    public abstract void onSuccess();

    public abstract void onError(String message);
}
