/*
 * An Android Parcelable value for one location fix: latitude, longitude, altitude, a
 * LocationSource and a timestamp, with getters only and no setters. writeToParcel and the private
 * Parcel constructor must use the same field order, and CREATOR uses that constructor to rebuild
 * instances. checkIntegrity screens out fixes that look unset, and distanceTo compares two fixes
 * using latitude and longitude only.
 */
package com.talvario.sdk.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.internal.types.LocationSource;

public class SimpleLocation implements Parcelable {

    private double latitude;
    private double longitude;
    private double altitude;
    private LocationSource source;
    private long timestamp;

    /**
     * Returns false when all three coordinates are exactly 0, when the timestamp is 0, or when the
     * source is null. For example, (0, 0, 0) with a valid timestamp fails, but (0, 0, 12.5) passes
     * because altitude is nonzero.
     */
    public boolean checkIntegrity() {
        boolean nullness = getLatitude() == 0 && getLongitude() == 0 && getAltitude() == 0;
        return !(nullness || getTimestamp() == 0 || getSource() == null);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Always throws, and final stops subclasses from overriding it; use the copy constructor
        // to duplicate a location.
        throw new CloneNotSupportedException();
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LocationSource getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is latitude, longitude, altitude, timestamp, source, so the timestamp is
        // written before the source even though it is declared after it; the Parcel constructor
        // reads in exactly this order.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.altitude);
        dest.writeLong(this.timestamp);
        dest.writeParcelable(this.source, flags);
    }

    public SimpleLocation(long timestamp, double latitude, double longitude, double altitude, LocationSource source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.source = source;
        this.timestamp = timestamp;
    }

    /**
     * Altitude is ignored, and the result is the distance in meters computed by
     * Location.distanceBetween. A null argument throws NullPointerException when its fields are
     * read.
     */
    public float distanceTo(SimpleLocation location2) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, location2.latitude, location2.longitude, result);
        return result[0];
    }

    public SimpleLocation(SimpleLocation other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.altitude = other.altitude;
        // Only the reference is copied, so both instances share the same LocationSource object.
        this.source = other.source;
        this.timestamp = other.timestamp;
    }

    private SimpleLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.timestamp = in.readLong();
        // The LocationSource class loader lets readParcelable find that type's CREATOR.
        this.source = in.readParcelable(LocationSource.class.getClassLoader());
    }

    public static final Parcelable.Creator<SimpleLocation> CREATOR = new Parcelable.Creator<SimpleLocation>() {
        public SimpleLocation createFromParcel(Parcel source) {
            return new SimpleLocation(source);
        }

        public SimpleLocation[] newArray(int size) {
            return new SimpleLocation[size];
        }
    };

}
