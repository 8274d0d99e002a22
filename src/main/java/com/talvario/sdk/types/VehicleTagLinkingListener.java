package com.talvario.sdk.types;

/**
 * Progress of linking a tag to a vehicle. tagMacAddress is null when no tag was chosen.
 */
public interface VehicleTagLinkingListener {
    void onTagLinkingConfirm(String tagMacAddress, boolean supportsBeep, boolean supportsBlink);

    void onTagLinkingComplete(Long shortVehicleId, String tagMacAddress);

    void onTagLinkingFailed(Long shortVehicleId, String tagMacAddress, VehicleTagLinkingError error);
}
