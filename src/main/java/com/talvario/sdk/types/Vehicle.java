/*
 * Vehicle record with final fields that crosses Android component boundaries as a Parcelable.
 * writeToParcel writes the fields in one fixed sequence, and the Parcel constructor reads them
 * back in that same sequence. Booleans travel as 1 or 0 ints, the type as its VehicleType code,
 * and each date as epoch millis with -1 for null. equals and hashCode cover every field, while
 * toString prints only identifiers, type and tag state.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * A vehicle of the user's account and the tag linked to it. shortVehicleId 0 marks a vehicle the
 * server has not created yet.
 */
public class Vehicle implements Parcelable {
    public final long shortVehicleId;
    public final String vehicleId;
    public final String registration;
    public final String vin;
    public final String make;
    public final String model;
    public final String nickname;
    public final float powerRatio;
    public final VehicleType vehicleType;
    public final boolean allowAllDrivers;
    public final long primaryDriverShortUserId;
    public final int iconId;
    public final String policyNumber;
    public final String groupId;
    public final String tagMacAddress;
    public final Date tagLinkDate;
    public final boolean tagIsActive;
    public final Date effectiveDate;
    public final Date expirationDate;
    public final Date startRecordingDate;

    public Vehicle(long shortVehicleId, String vehicleId, String registration, String vin,
            String make, String model, String nickname, float powerRatio, VehicleType vehicleType,
            boolean allowAllDrivers, long primaryDriverShortUserId, int iconId, String policyNumber,
            String groupId, String tagMacAddress, Date tagLinkDate, boolean tagIsActive,
            Date effectiveDate, Date expirationDate, Date startRecordingDate) {
        this.shortVehicleId = shortVehicleId;
        this.vehicleId = vehicleId;
        this.registration = registration;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.powerRatio = powerRatio;
        this.vehicleType = vehicleType;
        this.allowAllDrivers = allowAllDrivers;
        this.primaryDriverShortUserId = primaryDriverShortUserId;
        this.iconId = iconId;
        this.policyNumber = policyNumber;
        this.groupId = groupId;
        this.tagMacAddress = tagMacAddress;
        this.tagLinkDate = tagLinkDate;
        this.tagIsActive = tagIsActive;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
        this.startRecordingDate = startRecordingDate;
    }

    /**
     * Reads in the order writeToParcel writes. A null date travels as -1.
     */
    protected Vehicle(Parcel in) {
        // Argument order must match writeToParcel field for field; changing one side without the
        // other shifts every later read. A boolean comes back true only for an int of exactly 1.
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readFloat(),
                VehicleType.getVehicleType(in.readInt()), in.readInt() == 1, in.readLong(),
                in.readInt(), in.readString(), in.readString(), in.readString(), readDate(in),
                in.readInt() == 1, readDate(in), readDate(in), readDate(in));
    }

    /**
     * -1 is reserved for null, so epoch 0 survives as a real date; ParcelUtils.readDate uses 0 for
     * null instead, so the two date formats cannot be mixed in one Parcel.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * Dates go through writeDate so that readDate can tell null from a time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(shortVehicleId);
        dest.writeString(vehicleId);
        dest.writeString(registration);
        dest.writeString(vin);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeFloat(powerRatio);
        dest.writeInt(VehicleType.getVehicleTypeCode(vehicleType));
        dest.writeInt(allowAllDrivers ? 1 : 0);
        dest.writeLong(primaryDriverShortUserId);
        dest.writeInt(iconId);
        dest.writeString(policyNumber);
        dest.writeString(groupId);
        dest.writeString(tagMacAddress);
        writeDate(dest, tagLinkDate);
        dest.writeInt(tagIsActive ? 1 : 0);
        writeDate(dest, effectiveDate);
        writeDate(dest, expirationDate);
        writeDate(dest, startRecordingDate);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR to rebuild a Vehicle from a Parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof: a subclass instance never equals a plain Vehicle, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Vehicle v = (Vehicle) o;
        // Float.compare makes NaN equal NaN and tells 0.0f from -0.0f, matching the Float hash
        // that Objects.hash uses below.
        return shortVehicleId == v.shortVehicleId && Float.compare(powerRatio, v.powerRatio) == 0
                && allowAllDrivers == v.allowAllDrivers
                && primaryDriverShortUserId == v.primaryDriverShortUserId && iconId == v.iconId
                && tagIsActive == v.tagIsActive && vehicleType == v.vehicleType
                && Objects.equals(vehicleId, v.vehicleId) && Objects.equals(registration, v.registration)
                && Objects.equals(vin, v.vin) && Objects.equals(make, v.make)
                && Objects.equals(model, v.model) && Objects.equals(nickname, v.nickname)
                && Objects.equals(policyNumber, v.policyNumber) && Objects.equals(groupId, v.groupId)
                && Objects.equals(tagMacAddress, v.tagMacAddress)
                && Objects.equals(tagLinkDate, v.tagLinkDate)
                && Objects.equals(effectiveDate, v.effectiveDate)
                && Objects.equals(expirationDate, v.expirationDate)
                && Objects.equals(startRecordingDate, v.startRecordingDate);
    }

    @Override
    public int hashCode() {
        // Hashes every field that equals compares, so equal vehicles always share a hash.
        return Objects.hash(shortVehicleId, vehicleId, registration, vin, make, model, nickname,
                powerRatio, vehicleType, allowAllDrivers, primaryDriverShortUserId, iconId,
                policyNumber, groupId, tagMacAddress, tagLinkDate, tagIsActive, effectiveDate,
                expirationDate, startRecordingDate);
    }

    @Override
    public String toString() {
        // VIN, policy number, driver id, make, model and dates are left out of the text.
        return "Vehicle{shortVehicleId=" + shortVehicleId + ", vehicleId='" + vehicleId
                + "', nickname='" + nickname + "', registration='" + registration
                + "', vehicleType=" + vehicleType + ", tagMacAddress='" + tagMacAddress
                + "', tagIsActive=" + tagIsActive + '}';
    }
}
