package com.talvario.sdk.util;

import android.os.Parcel;

import java.util.Date;

/**
 * Parcel helpers for boxed values: a presence flag precedes each value. A Date travels as its
 * time, with 0 for null.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static void writeInteger(Parcel dest, Integer value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel in) {
        return in.readInt() == 1 ? in.readInt() : null;
    }

    public static void writeLong(Parcel dest, Long value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeLong(value);
        }
    }

    public static Long readLong(Parcel in) {
        return in.readInt() == 1 ? in.readLong() : null;
    }

    public static Date readDate(Parcel in) {
        long time = in.readLong();
        return time != 0 ? new Date(time) : null;
    }
}
