/*
 * Tracks whether one kind of Bluetooth scan is registered and drives its BtScanner through
 * register and unregister, blocking the calling thread until the scanner answers or 30 seconds
 * pass. The scanner's setup callbacks may run on the main thread, so they update the shared
 * registered state through synchronized accessors that start and stop also read. The
 * BtScanCallback config supplies failure and backoff state, which lets a registered scan be
 * registered again once a reported failure's backoff has expired. Subclasses only supply the scan
 * type and log tag.
 */
package com.talvario.sdk;

import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class BtScanRegistrar {
    private final BtScanner scanner;

    /**
     * Three states: null means never started, or the last unregister failed so the real state is
     * unknown; true means registered; false means not registered.
     */
    @Nullable
    private Boolean registered = null;

    private final BtScanCallback config;

    abstract BtScanType getScanType();

    abstract String getLogTag();

    BtScanRegistrar(BtScanCallback config, BtScanner scanner) {
        this.config = config;
        this.scanner = scanner;
    }

    @Nullable
    private synchronized Boolean getRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        return "BtScanRegistrar{" + getScanType() + "}";
    }

    BtScanCallback getConfig() {
        return config;
    }

    private synchronized void setRegistered(@Nullable Boolean registered) {
        this.registered = registered;
    }

    /**
     * The manufacturerId is only used in log lines here and in the scanner; the scan filters come
     * from the scanner's own data list.
     */
    void start(final int manufacturerId) throws InterruptedException {

        Boolean registered = getRegistered();

        // retry when never registered, not registered, or a previous failure's backoff has expired
        boolean shouldAttemptRestart =
                registered == null
                        || !registered
                        || (config.isFailureReported()
                        && config.isBackoffExpired()
                );

        // Example: registered is true and a failure was reported but its backoff has not expired,
        // so nothing is attempted and "cannot reregister yet" is logged.
        if (!shouldAttemptRestart) {
            if (config.isFailureReported() && !config.isBackoffExpired()) {
                CLog.di(getLogTag(), "start", "cannot reregister yet");
            } else {
                CLog.di(getLogTag(), "start", "already registered " + scanner.scanType);
            }
        } else {

            // One count, released by whichever setup callback fires, so start returns as soon as
            // the scanner reports success or failure.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            scanner.register(manufacturerId, new BtScanSetupCallback() {
                @Override
                public void onFailure(@Nullable Exception e) {
                    CLog.w(getLogTag(), manufacturerId + "start: failed to register " + (e != null ? e.getMessage() : ""));
                    setRegistered(false);
                    countDownLatch.countDown();
                }

                @Override
                public void onSuccess() {
                    CLog.i(getLogTag(), manufacturerId + " start: registered " + scanner.scanType + " " + (config.isFailureReported() ? " due to previous failure" : ""));
                    // The restart is recorded in the config before the state flips to true.
                    config.markRestart();
                    setRegistered(true);
                    countDownLatch.countDown();
                }
            });
            // The result of the wait is ignored: if neither callback fires within 30 seconds, the
            // registered state stays as it was before the call.
            countDownLatch.await(30, TimeUnit.SECONDS);
        }

    }

    /**
     * Reaches the scan callback indirectly: the scanner posts an internal-error scan failure to it
     * on the main thread.
     */
    void reportFailure() {
        scanner.notifyScanFailed();
    }

    void stop(final int manufacturerId, boolean hasPermission) throws InterruptedException {

        // Without permission the scanner is not called at all and the scan is treated as stopped.
        if (!hasPermission) {
            CLog.v(getLogTag(), manufacturerId + "stop: no permissions " + scanner.scanType);
            setRegistered(false);
        } else {
            Boolean registered = getRegistered();
            // A scan that was never started is only marked stopped; no unregister call is made.
            if (registered == null) {
                CLog.v(getLogTag(), manufacturerId + " stop: never started " + scanner.scanType);
                setRegistered(false);
            } else if (registered) {

                final CountDownLatch countDownLatch = new CountDownLatch(1);

                scanner.unregister(manufacturerId, new BtScanSetupCallback() {
                    @Override
                    public void onFailure(@Nullable Exception e) {
                        CLog.w(getLogTag(), manufacturerId + " stop: failed to unregister " + (e != null ? e.getMessage() : ""));
                        // Null makes the state unknown again, so the next start tries to register.
                        setRegistered(null);
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onSuccess() {
                        setRegistered(false);
                        CLog.i(getLogTag(), manufacturerId + " stop: unregistered " + scanner.scanType);
                        countDownLatch.countDown();
                    }
                });
                countDownLatch.await(30, TimeUnit.SECONDS);
            } else {
                CLog.v(getLogTag(), manufacturerId + " stop: already unregistered " + scanner.scanType);
            }
        }
    }

}
