package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;

/**
 * Callbacks for tag connection lifecycle, raw data, status, impact and panic events.
 */
interface TagEventListener {
    void onConnecting();
    void onTagConnected(String macAddr);
    void onTagData(byte[] data);
    void onTagDisconnected(String mac);
    void onTagError(String macAddr);
    void onDisconnected();

    void onTagStatus(String mac, TagStatus status);
    void onTagImpact(TagImpactData impactEvent);
    void onTagPanic(TagPanicNotification notification);
}
