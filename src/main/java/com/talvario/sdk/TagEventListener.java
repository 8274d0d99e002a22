/*
 * Callbacks for a tag connection: attempts, a connect with its status, disconnects and errors,
 * plus raw status bytes, the MAC address, sensing cycles, impacts and panic notifications.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;

interface TagEventListener {
    void onSensingCycle();
    void onConnectionError(String macAddr);
    void onNotifyStatus(byte[] data);
    void onDisconnected(String mac);
    void onMacAddress(String macAddr);
    void onConnectAttempt();

    void onConnected(String mac, TagStatus status);
    void onImpact(TagImpactData impactEvent);
    void onPanicNotification(TagPanicNotification notification);
}
