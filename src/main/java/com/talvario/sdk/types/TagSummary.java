/*
 * An immutable record of one tag's state that can be parcelled across Android components.
 * writeToParcel and the private Parcel constructor must keep the same order. Booleans travel as
 * the ints 1 and 0, and the two Version objects are nested Parcelables. getVersion combines both
 * versions into one display string.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data transfer object describing a tag.
 */
public class TagSummary implements Parcelable {

    /**
     * The tag's MAC address.
     */
    public final String mac;
    /**
     * Whether the tag is currently connected.
     */
    public final boolean isConnected;
    /**
     * Hardware version of this tag.
     */
    public final Version hardwareVersion;
    /**
     * Firmware version of this tag.
     */
    public final Version firmwareVersion;
    /**
     * Battery level.
     */
    public final int batteryLevel;
    /**
     * Timestamp of the last connection to this tag.
     */
    public final long lastConnectionTs;
    /**
     * Total number of trips associated with this tag.
     */
    public final int tripCount;
    /**
     * Number of connections from this phone to this tag.
     */
    public final int phoneConnectionCount;
    /**
     * Number of connections of this tag.
     */
    public final int tagConnectionCount;
    /**
     * Whether this tag is blacklisted.
     */
    public final boolean isBlacklisted;

    /**
     * Returns the same static CREATOR, for callers that prefer a method to the field.
     */
    public static final Parcelable.Creator<TagSummary> getCreator() {
        return CREATOR;
    }

    /**
     * Format is hardware major.minor, then " : ", then firmware major.minor, with "b" and the beta
     * number appended only when beta is nonzero. For example, hardware 2.1 with firmware 3.4 beta
     * 5 gives "2.1 : 3.4b5", and with beta 0 gives "2.1 : 3.4". A null Version throws
     * NullPointerException.
     */
    public String getVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append(hardwareVersion.major);
        builder.append(".");
        builder.append(hardwareVersion.minor);
        builder.append(" : ");
        builder.append(firmwareVersion.major);
        builder.append(".");
        builder.append(firmwareVersion.minor);
        if (firmwareVersion.beta != 0) {
            builder.append("b");
            builder.append(firmwareVersion.beta);
        }
        return builder.toString();
    }

    @Override
    public String
    toString() 
    {
        return new StringBuilder()
               .append("TagSummary [mac=")
               .append(mac)
               .append(", isConnected=")
               .append(isConnected)
               .append(", hardwareVersion=")
               .append(hardwareVersion)
               .append(", firmwareVersion=")
               .append(firmwareVersion)
               .append(", batteryLevel=")
               .append(batteryLevel)
               .append(", lastConnectionTs=")
               .append(lastConnectionTs)
               .append(", tripCount=")
               .append(tripCount)
               .append(", phoneConnectionCount=")
               .append(phoneConnectionCount)
               .append(", tagConnectionCount=")
               .append(tagConnectionCount)
               .append(", isBlacklisted=")
               .append(isBlacklisted)
               .append("]")
               .toString();
    }

    @Override
    public final int describeContents() { return 0; }
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        // The reader treats only 1 as true, so this encoding must stay 1 and 0.
        dest.writeInt(isConnected ? 1 : 0);
        dest.writeParcelable(hardwareVersion, flags);
        dest.writeParcelable(firmwareVersion, flags);
        dest.writeInt(batteryLevel);
        dest.writeLong(lastConnectionTs);
        // The three counts are written as trip, phone, then tag; the Parcel constructor reads them
        // in the same order.
        dest.writeInt(tripCount);
        dest.writeInt(phoneConnectionCount);
        dest.writeInt(tagConnectionCount);
        dest.writeInt(isBlacklisted ? 1 : 0);
    }

    /**
     * Parameter order puts tagConnectionCount before phoneConnectionCount, which is the reverse of
     * the parcel order, so callers must pass the two counts in this signature's order.
     */
    public TagSummary(String mac,
                      boolean isConnected,
                      Version hw,
                      Version fw,
                      int battLevel,
                      long lastContactTs,
                      int tripCount,
                      int tagConnectionCount,
                      int phoneConnectionCount,
                      boolean isBlacklisted) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.hardwareVersion = hw;
        this.firmwareVersion = fw;
        this.batteryLevel = battLevel;
        this.lastConnectionTs = lastContactTs;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
        this.phoneConnectionCount = phoneConnectionCount;
        this.isBlacklisted = isBlacklisted;
    }
    
    /**
     * Each read mirrors writeToParcel step for step; moving any line shifts every later field.
     */
    private TagSummary(Parcel in) {
        this.mac = in.readString();
        this.isConnected = in.readInt() == 1;
        // The Version class loader lets readParcelable find the nested type's CREATOR.
        this.hardwareVersion = in.readParcelable(Version.class.getClassLoader());
        this.firmwareVersion = in.readParcelable(Version.class.getClassLoader());
        this.batteryLevel = in.readInt();
        this.lastConnectionTs = in.readLong();
        this.tripCount = in.readInt();
        this.phoneConnectionCount = in.readInt();
        this.tagConnectionCount = in.readInt();
        this.isBlacklisted = in.readInt() == 1;
    }

    /**
     * Android requires a public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<TagSummary> CREATOR = new Parcelable.Creator<TagSummary>() {
        public TagSummary createFromParcel(Parcel source) {
            return new TagSummary(source);
        }
        public TagSummary[] newArray(int size) {
            return new TagSummary[size];
        }
	};
    
}
