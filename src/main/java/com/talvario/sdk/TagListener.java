/*
 * Receiver that TagDelivery.notifyScanner calls with its pending BeaconTag.
 */
package com.talvario.sdk;

interface TagListener {
    void handleTag(final BeaconTag tag);
}
