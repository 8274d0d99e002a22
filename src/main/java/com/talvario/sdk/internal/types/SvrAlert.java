/*
 * Wraps a single tag sighting (timestamp, MAC address, optional location and beacon type) in an
 * alert list. The constructor adds exactly one Alert, and getAddress and toString read that first
 * element.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

import java.util.ArrayList;
import java.util.List;

public class SvrAlert {

    private static final String TAG = "SvrAlert";

    /**
     * Only the constructor adds to this private list, so it always holds exactly one element and
     * get(0) cannot fail.
     */
    private List<Alert> alerts = new ArrayList<>();

    public SvrAlert(
            long phoneTs,
            String tagMacAddress,
            Location locations,
            SvrBeaconType beaconType) {
        alerts.add(new Alert(phoneTs, tagMacAddress, locations, beaconType));
    }

    public String getAddress() {
        return alerts.get(0).tagMacAddress;
    }

    @Override
    public String toString() {
        Alert alert = alerts.get(0);
        return "SvrAlert{" +
                "phoneTs=" + alert.phoneTs +
                ", tagMacAddress='" + alert.tagMacAddress +
                ", locations=" + alert.locations +
                ", beaconType=" + alert.beaconType +
                '}';
    }

    private class Alert {
         final long phoneTs;
         final String tagMacAddress;
         List<SvrLocation> locations;
         SvrBeaconType beaconType;

         public Alert(
                long phoneTs,
                 String tagMacAddress,
                 Location location,
                 SvrBeaconType beaconType) {
            // Integer division turns milliseconds into whole seconds and drops the remainder, so
            // 12345 becomes 12.
            this.phoneTs = phoneTs / 1000;
            this.tagMacAddress = tagMacAddress;
            this.locations = new ArrayList<>();
            // A null location yields an empty list rather than a list holding null.
            if (location != null) {
                this.locations.add(new SvrLocation(location));
            }
            this.beaconType = beaconType;
        }
    }
}
