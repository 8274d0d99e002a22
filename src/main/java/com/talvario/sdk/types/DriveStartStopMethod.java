/*
 * Lists the ways a drive can start or stop, with lowercase JSON names for Gson, an integer code
 * mapping in both directions and Parcelable support based on ordinal. The integer codes are not
 * the ordinals: code 4 is unused, so LOW_BATTERY is ordinal 4 but code 5.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public enum DriveStartStopMethod implements Parcelable {
    @SerializedName("manual") MANUAL,
    @SerializedName("automatic") AUTOMATIC,
    @SerializedName("tag") TAG,
    @SerializedName("forced") FORCED,
    @SerializedName("low_battery") LOW_BATTERY,
    @SerializedName("invalid_location") INVALID_LOCATION,
    @SerializedName("user_label") USER_LABEL,
    @SerializedName("standby") STANDBY;

    /**
     * Code 4, codes 8 and above, negatives and any other unlisted value all fall back to
     * AUTOMATIC; STANDBY has no code of its own.
     */
    public static DriveStartStopMethod getDriveStartStopMethod (int code) {
        switch (code) {
            case 0: return MANUAL;
            case 1: return AUTOMATIC;
            case 2: return TAG;
            case 3: return FORCED;
            case 5: return LOW_BATTERY;
            case 6: return INVALID_LOCATION;
            case 7: return USER_LABEL;
            default: return AUTOMATIC;
        }
    }

    /**
     * STANDBY reaches the default and becomes 1, so encoding then decoding turns STANDBY into
     * AUTOMATIC.
     */
    public static int getDriveStartStopMethodCode(DriveStartStopMethod stopMethod) {
        switch (stopMethod) {
            case MANUAL:
                return 0;
            case AUTOMATIC:
                return 1;
            case TAG:
                return 2;
            case FORCED:
                return 3;
            case LOW_BATTERY:
                return 5;
            case INVALID_LOCATION:
                return 6;
            case USER_LABEL:
                return 7;
            default:
                return 1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, so reordering or inserting constants changes what existing parcels
        // decode to.
        dest.writeInt(ordinal());
    }

    public static final Creator<DriveStartStopMethod> CREATOR = new Parcelable.Creator<DriveStartStopMethod>() {
        @Override
        public DriveStartStopMethod createFromParcel(Parcel in) {
            return DriveStartStopMethod.values()[in.readInt()];
        }

        @Override
        public DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };

}
