/*
 * Holds a timestamp with latitude and longitude plus optional place names, and can be passed
 * between Android components as a Parcelable. Equality and hashing use only ts, lat and lon, so
 * two positions that differ only in place names are equal. Place names are returned
 * NFC-normalized, computed on first access and cached in transient fields that are neither
 * compared nor parcelled.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Normalizer;
import java.util.Date;

/**
 * A date with a lat,lon.
 */
public class DateTimePosition implements Parcelable {

    public Date ts;

    public final float lat;
    public final float lon;

    private final String locality;
    private final String adminArea;
    private final String countryCode;
    /**
     * Lazy caches filled by the getters; transient keeps them out of default Java and Gson
     * serialization.
     */
    private transient String localityNormalized;
    private transient String adminAreaNormalized;
    private transient String countryCodeNormalized;


    /**
     * Returns the same CREATOR the Parcelable framework uses.
     */
    public static final Parcelable.Creator<DateTimePosition> getCreator() {
        return CREATOR;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (DateTimePosition.class != obj.getClass())
            return false;
        final DateTimePosition other = (DateTimePosition) obj;
        // floatToIntBits makes NaN equal to NaN and tells 0.0f from -0.0f, matching what hashCode
        // uses.
        if (Float.floatToIntBits(lat) != Float.floatToIntBits(other.lat))
            return false;
        if (Float.floatToIntBits(lon) != Float.floatToIntBits(other.lon))
            return false;
        if (ts == null) {
            if (other.ts != null)
                return false;
        } else if (!ts.equals(other.ts))
            return false;
        return true;
    }


    public DateTimePosition(Date ts, float lat, float lon) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        locality = null;
        adminArea = null;
        countryCode = null;
    }

    public DateTimePosition(Date ts, float lat, float lon, String locality, String adminArea, String countryCode) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryCode = countryCode;
    }


    /**
     * Copies references, so both objects share the same Date instance; the normalized caches start
     * empty and are rebuilt on demand.
     */
    public DateTimePosition(DateTimePosition other) { // copy constructor
        this.ts = other.ts;
        this.lat = other.lat;
        this.lon = other.lon;
        this.locality = other.locality;
        this.adminArea = other.adminArea;
        this.countryCode = other.countryCode;
    }

    public String getLocality() {
        // Normalizes only once; a null source stays null and is checked again on each call.
        if (localityNormalized == null && locality != null){
            localityNormalized = Normalizer.normalize(locality, Normalizer.Form.NFC);
        }
        return localityNormalized;
    }

    public String getAdminArea() {
        if (adminAreaNormalized == null && adminArea != null){
            adminAreaNormalized = Normalizer.normalize(adminArea, Normalizer.Form.NFC);
        }
        return adminAreaNormalized;
    }

    public String getCountryCode() {
        if (countryCodeNormalized == null && countryCode != null){
            countryCodeNormalized = Normalizer.normalize(countryCode, Normalizer.Form.NFC);
        }
        return countryCodeNormalized;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(lat);
        result = prime * result + Float.floatToIntBits(lon);
        result = prime * result + ((ts == null) ? 0 : ts.hashCode());
        return result;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DateTimePosition [ts=" + ts + ", lat=" + lat + ", lon=" + lon + "]";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the order the private Parcel constructor reads them; ts must
        // be non-null because its millisecond value is written.
        dest.writeLong(ts.getTime());
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeString(locality);
        dest.writeString(adminArea);
        dest.writeString(countryCode);
    }

    public static final Creator<DateTimePosition> CREATOR = new Parcelable.Creator<DateTimePosition>() {
        @Override
        public DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        @Override
        public DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };

    private DateTimePosition(Parcel parcel) {
        // Rebuilds the Date from epoch milliseconds; the place names come back raw and are
        // normalized again on first get.
        ts = new Date(parcel.readLong());
        lat = parcel.readFloat();
        lon = parcel.readFloat();
        locality = parcel.readString();
        adminArea = parcel.readString();
        countryCode = parcel.readString();
    }
}
