/*
 * Server response that holds a public list of VehicleLocation entries, which toString prints.
 */
package com.talvario.sdk.types;

import java.util.List;

public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> tags;

    @Override
    public String toString() {
        return "VehicleLocations{" +
                "tags=" + tags +
                '}';
    }
}
