/*
 * Parcelable version number made of major, minor and beta parts plus an app id, with value
 * equality over all four fields. Each short is written as an int in the order major, minor, beta,
 * appId and read back in that order with a cast, so the values round-trip exactly. CREATOR and
 * getCreator both expose the Parcel constructor.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Version implements Parcelable {
    public short appId;
    public short major;
    public short minor;
    public short beta;

    public static Parcelable.Creator<Version> getCreator() {
        return CREATOR;
    }

    /**
     * The app id comes last here even though it is declared first: new Version(1, 2, 0, 5) gives
     * major 1, minor 2, beta 0 and appId 5.
     */
    public Version(short major, short minor, short beta, short appId) {
        this.major = major;
        this.minor = minor;
        this.beta = beta;
        this.appId = appId;
    }

    public Version(Version version) {
        this.major = version.major;
        this.minor = version.minor;
        this.beta = version.beta;
        this.appId = version.appId;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && Version.class == o.getClass()) {
            Version version = (Version)o;
            boolean isEqual = true;
            if(this.major != version.major) {
                isEqual = false;
            }

            if(this.minor != version.minor) {
                isEqual = false;
            }

            if(this.beta != version.beta) {
                isEqual = false;
            }

            if(this.appId != version.appId) {
                isEqual = false;
            }

            return isEqual;
        } else {
            return false;
        }
    }

    /**
     * Hashes the same four fields that equals compares, so equal versions share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{Short.valueOf(major), Short.valueOf(minor), Short.valueOf(beta), Short.valueOf(appId)});
    }

    @Override
    public String toString() {
        return "Version [major=" + major + ", minor=" + minor + ", beta=" + beta + ", appid=" + appId + "]";
    }

    private Version(Parcel parcel) {
        this.major = (short)parcel.readInt();
        this.minor = (short)parcel.readInt();
        this.beta = (short)parcel.readInt();
        this.appId = (short)parcel.readInt();
    }

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        public Version createFromParcel(Parcel parcel) {
            return new Version(parcel);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.major);
        parcel.writeInt(this.minor);
        parcel.writeInt(this.beta);
        parcel.writeInt(this.appId);
    }
}
