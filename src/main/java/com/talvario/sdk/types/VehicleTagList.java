/*
 * Immutable wrapper around a list of VehicleTag records; the constructor keeps the given list
 * reference, and toString prints it.
 */
package com.talvario.sdk.types;

import java.util.List;

/**
 * Data class that represents a {@link VehicleTag} list.
 */
@Deprecated
public class VehicleTagList {
    public final List<VehicleTag> vehicles;

    public VehicleTagList(List<VehicleTag> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        return "VehicleTagList{" +
                "vehicles=" + vehicles +
                '}';
    }
}
