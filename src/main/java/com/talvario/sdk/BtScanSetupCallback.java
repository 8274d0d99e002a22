package com.talvario.sdk;

/**
 * Outcome of registering or unregistering a BLE scan.
 */
abstract class BtScanSetupCallback {
    abstract void onSuccess();

    abstract void onFailure(Exception e);
}
