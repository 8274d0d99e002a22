/*
 * Times one connection attempt. startConnection resets the fields and the start time, and each
 * later callback records the milliseconds elapsed since that same start, so the latencies are
 * cumulative rather than per stage.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;

public class TagConnectionAttemptResult {

    /**
     * Transient, so serialisers skip it. It holds the construction time until startConnection
     * overwrites it.
     */
    private transient long startConnectionMs = Clock.now();

    // serialized fields
    private String tagMacAddress;
    private boolean success;
    private long connectLatencyMs;
    private long initializeLatencyMs;
    private long discoverLatencyMs;

    public long getConnectionDuration() {
        // Gives -1 after a failure. Otherwise it gives the time elapsed up to this call, not a
        // value fixed when the connection succeeded.
        if (!success) {
            return -1;
        }
        return Clock.now()-startConnectionMs;
    }

    public boolean isSuccess() {
        return success;
    }

    public void onConnected() {
        success = true;
        // For example, a start at 1000 and a connection at 1300 give 300.
        connectLatencyMs = Clock.now()-startConnectionMs;
    }

    public void onFailure() {
        // Latencies already recorded are kept.
        success = false;
    }

    public void onInitialized() {
        initializeLatencyMs = Clock.now()-startConnectionMs;
    }

    public void onServicesDiscovered() {
        discoverLatencyMs = Clock.now()-startConnectionMs;
    }

    public void startConnection(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
        this.success = false;
        this.startConnectionMs = Clock.now();
        this.connectLatencyMs = 0L;
        this.discoverLatencyMs = 0L;
        this.initializeLatencyMs = 0L;
    }

    @Override
    public String toString() {
        return "TagConnectionAttemptResult{"
               + "success=" + success
               + ", discover/init/connect " + discoverLatencyMs + "/" + initializeLatencyMs + "/" + connectLatencyMs
               + '}';
    }
}
