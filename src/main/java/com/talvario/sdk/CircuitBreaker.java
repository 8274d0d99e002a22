package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;

/**
 * The CircuitBreaker stops attempting to access the network if the backend is offline. The circuit
 * is closed when network access is allowed, and opens once the number of network failures reaches
 * the configured minimum.
 *
 * While the circuit is open, a request is let through again only after the configured wait has
 * passed since the last request. A successful response or a client error resets the failure count
 * and closes the circuit.
 */
public class CircuitBreaker {

    private static CircuitBreaker instance;
    private final CircuitState state;
    private InternalConfiguration config;

    CircuitBreaker(InternalConfiguration config) {
        this.config = config;
        this.state = new CircuitState();
    }

    /**
     * The first call creates the shared instance; later calls only swap in the new config, so the
     * failure count and last request time carry over across config changes.
     */
    public static CircuitBreaker get(InternalConfiguration config) {
        if (instance == null) {
            instance = new CircuitBreaker(config);
        } else {
            instance.config = config;
        }
        return instance;
    }

    /**
     * Reports if the circuit is closed (allows a server request).
     */
    public boolean isCircuitClosed() {
        int minFailureCount = config.getMinFailureCountToBlockNetwork();
        // The setting is in seconds, e.g. 300 gives a wait of 300000 ms.
        long waitMillis = config.getMaxSecondsNetworkCanBeBlocked() * 1000L;
        final long now = Clock.now();

        synchronized (state) {
            // A minimum of zero or less turns blocking off, so the circuit then always reports
            // closed.
            if (minFailureCount > 0 && state.failureCount >= minFailureCount) {
                // open. check if the wait since the last request has passed
                long elapsed = now - state.lastRequestMillis;
                // lastRequestMillis is also set when a request completes, so the wait runs from
                // the later of the last allowed request and the last completion.
                if (elapsed < waitMillis) {
                    // circuit is open
                    //
                    // do NOT update the lastRequestMillis, otherwise it may never end
                    return false;
                } else {
                    // the wait has passed, let one request through to poll the server
                    CLog.i("CircuitBreaker", "Polling server to check if network back online");
                }
            }

            // normal code path - circuit is closed
            state.lastRequestMillis = now;
            // Setting lastRequestMillis before returning means a poll let through after the wait
            // blocks other callers for another full wait while the poll is in flight; if the poll
            // fails, the count stays at or above the minimum and the circuit stays open.
            return true;
        }
    }

    /**
     * Tracks success/failure of a server request by its HTTP result code.
     */
    public void onServerRequestComplete(final int httpResultCode) {
        // 2xx and 3xx count as success, 4xx as a client error,
        // anything else as a network failure
        if(httpResultCode >= 200 && httpResultCode < 400) {
            onServerRequestComplete(NetworkResultStatus.SUCCESS);
        } else if(httpResultCode >= 400 && httpResultCode < 500) {
            onServerRequestComplete(NetworkResultStatus.CLIENT_ERROR);
        } else {
            // 1xx, 5xx and any code outside 100-599 count as network failures.
            onServerRequestComplete(NetworkResultStatus.NETWORK_FAILURE);
        }
    }

    /**
     * Will track success/failure for the backend.
     * It will reset the failure count if we have success or a client error.
     * It will increase the failure count if we have a network failure.
     *
     * @param resultStatus the result of the current request
     */
    public void onServerRequestComplete(NetworkResultStatus resultStatus) {
        int minFailureCount = config.getMinFailureCountToBlockNetwork();

        synchronized (state) {
            // record the time that we complete
            state.lastRequestMillis = Clock.now();

            // on a network failure, count it
            if (resultStatus == NetworkResultStatus.NETWORK_FAILURE) {

                state.failureCount += 1;

                if(minFailureCount > 0 && (state.failureCount % Math.max(1, minFailureCount / 2)) == 0) {
                    CLog.i("CircuitBreaker", "Server failure count increased to " + state.failureCount);
                }

                if (minFailureCount > 0 && state.failureCount >= minFailureCount) {
                    CLog.i("CircuitBreaker", "Request failed, server failure count now at " + state.failureCount + ", blocking off future network calls");
                }

            } else if(resultStatus == NetworkResultStatus.CLIENT_ERROR || resultStatus == NetworkResultStatus.SUCCESS) {
                // the server responded, so reset the failure count
                if (minFailureCount > 0 && state.failureCount >= minFailureCount) {
                    CLog.i("CircuitBreaker", "Server responded successfully, allowing network calls");
                }

                 // Any status other than the three handled here leaves the count as it is, though
                 // the completion time is still recorded.
                 state.failureCount = 0;
            }
        }
    }

    /**
     * Used as the lock for both fields, so every read and write of them happens inside
     * synchronized (state).
     */
    private class CircuitState {

        private long lastRequestMillis;
        private int failureCount;

        private CircuitState() {
            reset();
        }

        void reset() {
            failureCount = 0;
            lastRequestMillis = Clock.now();
        }
    }

}
