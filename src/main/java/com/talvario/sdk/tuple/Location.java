/*
 * Immutable location fix built from an Android location, a Parcel, a bare lat/lon pair or a
 * field-by-field clone. The Android constructor passes the fix time through getSaneTime and logs
 * the first such coercion once, until resetStats clears the shared flag. It then classifies the
 * fix as GPS or network from an explicit source, the provider name or a speed-and-accuracy test.
 * Parcel writing and reading share one fixed field order. equals and hashCode use only position,
 * altitude, accuracy, speed, bearing and the gps flag.
 */
package com.talvario.sdk.tuple;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.types.SimpleLocation;

import java.io.Serializable;

public class Location extends Tuple implements Serializable, Parcelable, Cloneable {
    /**
     * Stored in sp when the Android fix reports no speed, so check for it before treating sp as a
     * real speed.
     */
    public static float INVALID_SPEED = -1.0f;
    /**
     * Shared by all instances: set on the first coerced epoch so the warning appears once, and
     * cleared by resetStats.
     */
    private static boolean sDidCoercedEpoch;
    private static final long serialVersionUID = -8731107216262539631L;
    public final double lat;
    public final double lon;
    public final double alt;
    public final float acc;
    public final float sp;
    public final float b;
    public final long epoch;
    public final boolean gps;

    public static Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(final Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(final int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Transient, so Java serialization leaves it out and a deserialized instance has a null
     * source; toString then prints an empty src.
     */
    transient public final LocationSource source;

    /**
     * The Android and Parcel constructors only ever store TRUE or null here, so a false mock flag
     * is kept as null, not FALSE.
     */
    public final Boolean isFromMockProvider;

    /**
     * distanceBetween writes the distance in metres into the first slot of the array. Altitude and
     * accuracy play no part in the result.
     */
    public float distanceTo(final Location that) {
        final float[] dist = new float[1];
        android.location.Location.distanceBetween(this.lat, this.lon, that.lat, that.lon, dist);
        return dist[0];
    }

    // falls back to the clock when the time lies outside 2017..2030
    private static long getSaneTime(final long loctime) {
        long time;
        // An out-of-window time tries Clock.now() next. System.currentTimeMillis() is used only
        // when that is out of the window too, and its result is not range-checked.
        if (loctime < 1483228800000L || loctime > 1893456000000L) {
            time = Clock.now();
            if (time < 1483228800000L || time > 1893456000000L)
                time = System.currentTimeMillis();
        } else {
            time = loctime;
        }
        return time;
    }

    public Location(final android.location.Location location) {
        this(location, null);
    }

    public Location(final android.location.Location location, final LocationSource source) {
        // ts and epoch each call getSaneTime with the same input. When that input is out of range,
        // each call reads the clock separately, so ts and epoch can differ slightly.
        super(getSaneTime(location.getTime()));
        acc = location.getAccuracy();
        lat = location.getLatitude();
        lon = location.getLongitude();
        alt = location.getAltitude();

        sp = location.hasSpeed() ? location.getSpeed() : INVALID_SPEED;
        b = location.getBearing();
        epoch = getSaneTime(location.getTime());
        boolean gps;
        // A difference here means getSaneTime replaced the raw time; repeated coercions are logged
        // only once until resetStats is called.
        if (location.getTime() != epoch) {
            if (!sDidCoercedEpoch) {
                sDidCoercedEpoch = true;
                CLog.w("Location", "Coerced epoch " + location.getTime() + " -> " + epoch);
            }
        }

        final String provider = location.getProvider();
        // Order of precedence: an explicit source wins, then the provider name, then the fallback
        // test; gps always matches the chosen source.
        if (source != null) {
            this.source = source;
            gps = (source == LocationSource.GPS);
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            this.source = LocationSource.GPS;
            gps = true;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            this.source = LocationSource.NETLOC;
            gps = false;
        } else {
            // Unknown provider: speed present with acc 12 gives GPS, while acc 80, or no speed at
            // all, gives NETLOC.
            if (location.hasSpeed() && location.getAccuracy() < 50) {
                this.source = LocationSource.GPS;
                gps = true;
            } else {
                this.source = LocationSource.NETLOC;
                gps = false;
            }
            CLog.v("Location", "provider=" + provider + " gps=" + gps);
        }
        // writeToParcel writes a null flag as 0, and the Parcel constructor reads it back as null.
        if (location.isFromMockProvider()) {
            isFromMockProvider = Boolean.TRUE;
        } else {
            isFromMockProvider = null;
        }
        this.gps = gps;
    }

    /**
     * Used by clone; stores every value as given, including ts, source and any mock flag value.
     */
    Location(final long ts, final double lat, final double lon, final double alt, final float acc,
             final float sp, final float b, final long epoch, final boolean gps, final Boolean isFromMockProvider, final LocationSource source) {
        super(ts);
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.acc = acc;
        this.sp = sp;
        this.b = b;
        this.epoch = epoch;
        this.gps = gps;
        this.isFromMockProvider = isFromMockProvider;
        this.source = source;
    }

    /**
     * Coordinates-only GPS point: accuracy 1, epoch 0, source GPS. ts is set by Tuple's
     * no-argument constructor, which runs implicitly.
     */
    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        alt = 0;
        acc = 1;
        sp = 0;
        b = 0;
        epoch = 0;
        source = LocationSource.GPS;
        gps = true;
        isFromMockProvider = null;
    }

    /**
     * Copies ts, position, altitude and source into the SimpleLocation; accuracy, speed, bearing
     * and epoch are dropped.
     */
    public static SimpleLocation getSimpleLocation(final Location location) {
        return new SimpleLocation(location.ts, location.lat, location.lon, location.alt, location.source);
    }

    /**
     * Reads in exactly the order writeToParcel writes. ts is not in the parcel, and source is
     * rebuilt from the gps flag alone, so any non-GPS source comes back as NETLOC.
     */
    public Location(final Parcel source) {
        lat = source.readDouble();
        lon = source.readDouble();
        alt = source.readDouble();
        acc = source.readFloat();
        sp = source.readFloat();
        b = source.readFloat();
        epoch = source.readLong();
        gps = source.readInt() == 1;
        this.source = gps ? LocationSource.GPS : LocationSource.NETLOC;
        isFromMockProvider = (source.readInt() == 1) ? Boolean.TRUE : null;
    }

    /**
     * Re-arms the one-time coerced-epoch warning for every later instance.
     */
    public static void resetStats() {
        sDidCoercedEpoch = false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final Location location = (Location) o;

        // Double.compare and Float.compare treat NaN as equal to itself and 0.0 as unequal to
        // -0.0. ts, epoch, source and the mock flag are not compared.
        if (Double.compare(location.lat, lat) != 0)
            return false;
        if (Double.compare(location.lon, lon) != 0)
            return false;
        if (Double.compare(location.alt, alt) != 0)
            return false;
        if (Float.compare(location.acc, acc) != 0)
            return false;
        if (Float.compare(location.sp, sp) != 0)
            return false;
        if (Float.compare(location.b, b) != 0)
            return false;
        return gps == location.gps;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alt);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Because == treats +0.0f and -0.0f alike, both hash to 0 here, which stays consistent
        // with equals separating them.
        result = 31 * result + (acc != +0.0f ? Float.floatToIntBits(acc) : 0);
        result = 31 * result + (sp != +0.0f ? Float.floatToIntBits(sp) : 0);
        result = 31 * result + (b != +0.0f ? Float.floatToIntBits(b) : 0);
        result = 31 * result + (gps ? 1 : 0);
        //source and isFromMockProvider are not hashed, as equals ignores them
        return result;
    }

    @Override
    public String toString() {
        // Latitude and longitude print as X unless location logging is enabled. age is Clock.now()
        // minus epoch, so for the lat/lon constructor, where epoch is 0, age equals the current
        // clock value.
        return "[gps=" + gps +
                ", lat=" + (AppConfiguration.isLocationLoggingEnabled() ? lat : "X") + ", lon=" + (AppConfiguration.isLocationLoggingEnabled() ? lon : "X") + ", alt=" + alt +
                ", acc=" + acc + ", sp=" + sp + ", b=" + b + ", ts=" + ts + " src=" + (source != null ? source.toString() : "") +
                ", age=" + (Clock.now() - epoch) + "]";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(alt);
        dest.writeFloat(acc);
        dest.writeFloat(sp);
        dest.writeFloat(b);
        dest.writeLong(epoch);
        dest.writeInt(gps ? 1 : 0);
        // Only TRUE is written as 1; null or FALSE is written as 0.
        dest.writeInt(Boolean.TRUE.equals(isFromMockProvider) ? 1 : 0);
    }

    @Override
    public Location clone() {
        // Goes through the field-by-field constructor, so ts, source and the mock flag carry over,
        // unlike a parcel round trip.
        return new Location(ts, lat, lon, alt, acc, sp, b, epoch, gps, isFromMockProvider, source);
    }
}
