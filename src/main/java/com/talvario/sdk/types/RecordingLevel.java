/*
 * Parcelable two-value level. writeToParcel and CREATOR must agree: one writes the ordinal, and
 * the other uses that same int to index values().
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HIGH while a drive is recorded, LOW otherwise. The Parcel form is the ordinal.
 */
public enum RecordingLevel implements Parcelable {
    LOW,
    HIGH;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        @Override
        public RecordingLevel createFromParcel(Parcel in) {
            // An int outside 0..1 throws ArrayIndexOutOfBoundsException, and reordering the
            // constants changes what earlier parcels decode to.
            return values()[in.readInt()];
        }

        @Override
        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
