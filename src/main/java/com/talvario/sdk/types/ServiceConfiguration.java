package com.talvario.sdk.types;

import android.content.ComponentName;

/**
 * What the app tells the SDK about its service: API key, server endpoint and the components that
 * record trips and receive anomalies.
 */
public abstract class ServiceConfiguration {
    /**
     * When true, every app-server request and response is logged in full.
     */
    public static final boolean LOG_RAW_HTTP = false;

    public abstract String getCmtApiKey();

    public abstract String getEndpoint();

    public abstract ComponentName getTripRecordingService();

    public abstract ComponentName getAnomalyReceiver();

    public boolean isReleaseMode() {
        return true;
    }
}
