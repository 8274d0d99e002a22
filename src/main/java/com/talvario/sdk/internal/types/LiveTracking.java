/*
 * Builds a live-tracking payload in one of two shapes. The drive-update constructor sets driveId,
 * location and inDriving and leaves the tag fields null. The tag constructor sets the MAC address,
 * connection number and connected flag and leaves inDriving null. Boxed types carry that null so
 * the field can be left out of the JSON.
 */
package com.talvario.sdk.internal.types;

public class LiveTracking {
    // these can be null -> JSON should not include null values
    public final String driveId;
    private final Boolean inDriving; // true, false or null for phone only
    public final String tagMacAddress;
    private final Integer tagConnectionNumber;
    private LiveTrackingLocation location;
    public final Boolean connected;

    /**
     * Drive update constructor
     * @param driveId
     * @param location
     * @param inDriving
     */
    public LiveTracking(String driveId, LiveTrackingLocation location, boolean inDriving){
        this.driveId = driveId;
        this.location = location;
        // The primitive argument is boxed, so inDriving is never null for a drive update.
        this.inDriving = inDriving;
        this.tagMacAddress = null;
        this.tagConnectionNumber = null;
        this.connected = null;
    }

    public String toString() {
        return "LiveTracking{" +
                "driveId='" + driveId + '\'' +
                ", inDriving=" + inDriving +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", connected=" + connected +
                ", location=" + location +
                '}';
    }

    public LiveTracking(
            String driveId,
            LiveTrackingLocation location,
            String tagMacAddress,
            int tagConnectionNumber,
            boolean connected
    ) {
        this.driveId = driveId;
        this.location = location;
        this.tagMacAddress = tagMacAddress;
        // Null here marks this as a tag update rather than a drive update.
        this.inDriving = null;
        this.tagConnectionNumber = tagConnectionNumber;
        this.connected = connected;
    }
}
