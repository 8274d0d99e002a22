/*
 * Gives a tag connection a single timeout on the main looper. pet schedules this object to run
 * after the given delay, unless an existing deadline is later than the new one. cancelPet removes
 * the callback. When it fires, it logs the pending operation and aborts the TagConnectionManager's
 * connection.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog used to timeout connection attempts.
 */
class TagConnectionWatchdog implements Runnable {
    private final Handler handler;
    private final TagConnectionManager tagConnection;

    private long lastPetMillis = 0;
    /**
     * Holds the last accepted timeout, which is used only in the log message.
     */
    private long timeoutMillis = 20000L;
    private String expectedOperation;

    TagConnectionWatchdog(TagConnectionManager connectionManager) {
        tagConnection = connectionManager;
        handler = new Handler(Looper.getMainLooper());
    }

    synchronized void pet(long ms, String operation) {
        long nowMillis = Clock.now();
        // Example: now=1000 with an existing deadline of 30000, pet(5000) gives 6000, which is
        // earlier, so it is ignored and the later deadline is kept.
        if (nowMillis + ms < lastPetMillis) {
            CLog.d("TagConnectionWatchdog", "Existing pet is already in the future");
            return;
        }
        cancelPet();
        timeoutMillis = ms;
        expectedOperation = operation;
        lastPetMillis = nowMillis + ms;

        handler.postDelayed(this, ms);
    }

    synchronized void petWithDefaultTimeout(String operation) {
        pet(20000L, operation);
    }

    synchronized void cancelPet() {
        handler.removeCallbacks(this);
        // Resetting to 0 makes the next pet always accepted.
        lastPetMillis = 0;
    }

    @Override
    public void run() {
        CLog.i("TagConnectionWatchdog", "BTLE Connection timed out during " + expectedOperation + " after " + timeoutMillis + " ms. Aborting connection to " + tagConnection.getConnectedAddress() + ". Was " + tagConnection.getConnectionState());
        tagConnection.abort();
    }
}
