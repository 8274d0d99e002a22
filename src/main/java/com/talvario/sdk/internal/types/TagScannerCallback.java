/*
 * Callback that a tag scanner calls with the MAC string of a tag it found.
 */
package com.talvario.sdk.internal.types;

public interface TagScannerCallback {
    void handleTag(String mac);
}
