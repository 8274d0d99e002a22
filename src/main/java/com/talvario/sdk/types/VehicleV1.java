/*
 * Parcelable vehicle record that combines tag state (MAC address, battery, firmware version,
 * connection count, last phone connect time) with vehicle details such as make, model, VIN,
 * registration and type. The Parcel constructor and writeToParcel must handle the fields in the
 * same order, so a field that is added, removed or moved has to change in both places together.
 * CREATOR builds instances through the Parcel constructor.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.util.ParcelUtils;

import java.util.Date;

@Deprecated
public class VehicleV1 implements Parcelable {
    public String tagMacAddress;
    public int batteryLevel;
    public int currentFirmwareMajor;
    public int currentFirmwareMinor;
    public int currentFirmwareBeta;
    public int countConnections;
    public Date phoneConnectTime;

    public String make;
    public String model;
    public String nickname;
    public String vin;
    public String registration;
    public Long vehicleId;
    public Integer iconId;
    public VehicleType vehicleType;

    /**
     * Reads the six strings first, then the vehicle type, the nullable icon and vehicle ids, the
     * connect time and finally the five ints; this sequence mirrors writeToParcel.
     */
    public VehicleV1(Parcel in) {
        tagMacAddress = in.readString();
        registration = in.readString();
        make = in.readString();
        model = in.readString();
        nickname = in.readString();
        vin = in.readString();
        vehicleType = in.readParcelable(VehicleType.class.getClassLoader());
        iconId = ParcelUtils.readInteger(in);
        vehicleId = ParcelUtils.readLong(in);
        phoneConnectTime = ParcelUtils.readDate(in);
        batteryLevel = in.readInt();
        currentFirmwareMajor = in.readInt();
        currentFirmwareMinor = in.readInt();
        currentFirmwareBeta = in.readInt();
        countConnections = in.readInt();
    }

    public static Creator<VehicleV1> CREATOR = new Creator<VehicleV1>() {
        @Override
        public VehicleV1 createFromParcel(Parcel in) {
            return new VehicleV1(in);
        }

        @Override
        public VehicleV1[] newArray(int size) {
            return new VehicleV1[size];
        }
    };

    /**
     * Prints only the tag address and vehicle details; battery, firmware, connection count,
     * vehicleId and connect time are left out.
     */
    @Override
    public String toString() {
        return "Vehicle{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", make='" + make + '\'' +
                ", model='" + model + '\'' +
                ", nickname='" + nickname + '\'' +
                ", vin='" + vin + '\'' +
                ", registration='" + registration + '\'' +
                ", vehicleType=" + vehicleType +
                ", iconId=" + iconId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagMacAddress);
        dest.writeString(registration);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeString(vin);
        dest.writeParcelable(vehicleType, flags);
        // Nullable boxed ids go through ParcelUtils, matching the readInteger and readLong calls
        // on the reading side.
        ParcelUtils.writeInteger(dest, iconId);
        ParcelUtils.writeLong(dest, vehicleId);
        // A null connect time is written as 0; otherwise its milliseconds since the epoch are
        // written.
        dest.writeLong(phoneConnectTime != null ? phoneConnectTime.getTime() : 0);
        dest.writeInt(batteryLevel);
        dest.writeInt(currentFirmwareMajor);
        dest.writeInt(currentFirmwareMinor);
        dest.writeInt(currentFirmwareBeta);
        dest.writeInt(countConnections);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
