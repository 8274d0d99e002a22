/*
 * Drive id and location pair; CurrentTripRecorder treats a null location as that drive ending.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.SimpleLocation;

class TripLocationEntry {
    final String driveId;
    final SimpleLocation location;

    TripLocationEntry(String driveId, SimpleLocation location) {
        this.driveId = driveId;
        this.location = location;
    }
}
