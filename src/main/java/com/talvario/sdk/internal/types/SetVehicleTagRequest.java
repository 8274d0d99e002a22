/*
 * Immutable holder for a short vehicle id, a tag MAC address and a challenge string; toString
 * prints all three quoted.
 */
package com.talvario.sdk.internal.types;

public class SetVehicleTagRequest {

    /**
     * Boxed, so it may be null, unlike the primitive long id in SetVehicleTagResponse.
     */
    public final Long shortVehicleId;

    public final String tagMacAddress;

    public final String challenge;

    public SetVehicleTagRequest(Long shortVehicleId, String tagMacAddress, String challenge) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV2Request{" +
                "shortVehicleId='" + shortVehicleId + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", challenge='" + challenge + '\'' +
                '}';
    }
}
