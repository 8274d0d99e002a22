/*
 * Parcelable server response holding a list of Vehicle objects. The list is written with
 * Parcel.writeList and rebuilt into a fresh ArrayList by the Parcel constructor that CREATOR
 * calls.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class that represents a {@link Vehicle} list.
 */
public class Vehicles extends AppServerResponse implements Parcelable {
    public final List<Vehicle> vehicles;

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    /**
     * Leaves the list null; after a parcel round trip such an instance comes back with an empty
     * list, because writeList records null as -1 and readList then adds nothing.
     */
    public Vehicles() {
        vehicles = null;
    }

    @Override
    public String toString() {
        return "VehicleList [vehicles=" + vehicles + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeList(vehicles);
    }

    public static Parcelable.Creator<Vehicles> CREATOR = new Creator<Vehicles>() {
        @Override
        public Vehicles createFromParcel(Parcel source) {
            return new Vehicles(source);
        }

        @Override
        public Vehicles[] newArray(int size) {
            return new Vehicles[size];
        }
    };

    public Vehicles(Parcel in) {
        vehicles = new ArrayList<>();
        in.readList(vehicles, Vehicle.class.getClassLoader());
    }
}
