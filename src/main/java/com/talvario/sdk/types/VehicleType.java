/*
 * Vehicle kind with two separate mappings: a numeric type code (0 for car, 1 for motorcycle)
 * through the static helpers, and the enum ordinal for Parcel transport.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum VehicleType implements Parcelable {
    CAR,
    MOTORCYCLE;

    /**
     * Only code 1 gives MOTORCYCLE; any other value, such as 0, 2 or -1, falls back to CAR.
     */
    public static VehicleType getVehicleType(int vehicleTypeCode) {
        switch (vehicleTypeCode) {
            case 1:  // motorcycle
                return MOTORCYCLE;
            default:
                return CAR;
        }
    }

    public static int getVehicleTypeCode(VehicleType vehicleType) {
        if (vehicleType == null) {
            return 0;
        }

        switch (vehicleType) {
            case MOTORCYCLE:  // motorcycle
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Reads back the ordinal written by writeToParcel, so reordering the constants changes the
     * parcel format; an index outside the constants throws ArrayIndexOutOfBoundsException.
     */
    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
