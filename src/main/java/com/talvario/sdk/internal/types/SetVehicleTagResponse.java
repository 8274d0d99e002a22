/*
 * Server response, built on AppServerResponse, carrying a vehicle id, a tag MAC address, blink and
 * beep support flags, and a list of instruction maps. Every field is final and set once in the
 * constructor.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;
import java.util.Map;

public class SetVehicleTagResponse extends AppServerResponse {

    public final long shortVehicleId;
    public final String tagMacAddress;
    /**
     * Boxed Booleans, so null marks a value that was not supplied, distinct from false.
     */
    public final Boolean supportsBlink;
    public final Boolean supportsBeep;
    /**
     * Each entry is a string-to-string map; the constructor stores the list as passed.
     */
    public final List<Map<String, String>> instructions;

    public SetVehicleTagResponse(long shortVehicleId, String tagMacAddress, Boolean supportsBlink, Boolean supportsBeep, List<Map<String, String>> instructions) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.supportsBlink = supportsBlink;
        this.supportsBeep = supportsBeep;
        this.instructions = instructions;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV2Response{" +
                "shortVehicleId='" + shortVehicleId + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", supportsBlink=" + supportsBlink +
                ", supportsBeep=" + supportsBeep +
                ", instructions=" + instructions +
                '}';
    }
}
