/*
 * Represents one trip of a tag as the trip count, connection count and MAC address kept by the
 * TagStatusSummary base, plus a location that may be set later. matchesConnection checks whether a
 * connection event belongs to this trip, clone copies the three values and gives the copy its own
 * location, and toString prints the three values without the location.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TagStatusSummary;

public class TagTrip extends TagStatusSummary implements Cloneable {

    private Location location;

    public TagTrip( String tagMacAddress, int tripCount, int tagConnectionCount ) {
        super( tagMacAddress, tripCount, tagConnectionCount );
    }

    /**
     * Both the trip count and the MAC address must match exactly, case included; the first
     * mismatch is logged and gives false.
     */
    boolean matchesConnection( int eventTripCount, String eventTagMacAddress ) {
        if( this.tripCount != eventTripCount ) {
            CLog.w( "TagTrip", "New connection has mismatched trip count: " + this.tripCount + " <> " + eventTripCount );
            return false;
        }
        if( !this.tagMacAddress.equals( eventTagMacAddress ) ) {
            CLog.w( "TagTrip", "New connection has mismatched mac address: " + eventTagMacAddress + " <> " + this.tagMacAddress );
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[tripCount=").append(tripCount);
        sb.append(", tagConnectionCount=").append(tagConnectionCount);
        sb.append(", tagMacAddress=\'").append(tagMacAddress);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public TagTrip clone() {
        // Builds a new object from the constructor values instead of calling super.clone, and
        // gives it its own Location from Location.clone.
        TagTrip tt = new TagTrip( this.tagMacAddress, this.tripCount, this.tagConnectionCount );
        if( this.location != null ) {
            tt.location = this.location.clone();
        }
        return tt;
    }

    Location getLocation() {
        return location;
    }

    /**
     * Replaces any earlier location; only an assignment made while none is set is logged.
     */
    void setLocation( Location location ) {
        if( this.location == null ) {
            CLog.v( "TagTrip", "first location for trip=" + location );
        }
        this.location = location;
    }
}
