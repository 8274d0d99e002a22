/*
 * Marks a start or stop event. Each static factory fixes level HIGH for starts and LOW for stops,
 * plus a method, optional trigger text, a phantom flag and a canned trip identifier. The private
 * constructor stamps systemBootTime from elapsedRealtime and leaves batteryDrainRate null.
 * driveId, batteryDrainRate and sessionTripCount stay mutable for later callers. The tuple crosses
 * Parcel boundaries in a fixed field order, with a null drain rate written as -1.
 */
package com.talvario.sdk.tuple;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;

public class StartStopTuple extends Tuple implements Parcelable {
    /**
     * Required by Parcelable; createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<StartStopTuple> CREATOR = new Parcelable.Creator<StartStopTuple>() {
        public StartStopTuple createFromParcel(Parcel in) {
            return new StartStopTuple(in);
        }

        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };
    public final String trigger;
    public final boolean phantom;
    public final long systemBootTime;
    public final RecordingLevel level;
    public final DriveStartStopMethod method;
    public final String cannedTripIdentifier;
    /**
     * Null from every factory except getExternalTripStart and getInterruptedStop, which store
     * their json argument here.
     */
    public String driveId;

    /**
     * Null until a caller sets it; writeToParcel stores null as -1.
     */
    public Double batteryDrainRate;

    /**
     * Every factory starts this at 0, and callers may overwrite it later.
     */
    public int sessionTripCount;

    public static StartStopTuple getAutomaticStart(PhoneOnlyStartReason reason) {
        // The reason's text becomes trigger, so trigger is non-null only from the two automatic
        // factories. A null reason throws NullPointerException.
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.AUTOMATIC, reason.toString(), false, null, 0);
    }

    public static StartStopTuple getAutomaticStop(boolean phantomStop, PhoneOnlyStopReason reason) {
        // A LOW_BATTERY reason sets the method to LOW_BATTERY, and any other reason gives
        // AUTOMATIC. This is the only factory that can set phantom to true.
        return new StartStopTuple(
                null,
                RecordingLevel.LOW,
                reason == PhoneOnlyStopReason.LOW_BATTERY ? DriveStartStopMethod.LOW_BATTERY : DriveStartStopMethod.AUTOMATIC,
                reason.toString(),
                phantomStop, null, 0);
    }

    @Deprecated
    public static StartStopTuple getCannedStart(DriveStartStopMethod method, String cannedTripIdentifier) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, cannedTripIdentifier, 0);
    }

    public static final Parcelable.Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    /**
     * The json argument goes into driveId, not trigger, and the method is MANUAL.
     */
    public static StartStopTuple getExternalTripStart(String json) {
        return new StartStopTuple(json, RecordingLevel.HIGH, DriveStartStopMethod.MANUAL, null, false, null, 0);
    }

    public static StartStopTuple getInterruptedStop(String json) {
        return new StartStopTuple(json, RecordingLevel.LOW, DriveStartStopMethod.FORCED, null, false, null, 0);
    }

    public static StartStopTuple getStart(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, null, 0);
    }

    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.LOW, method, null, false, null, 0);
    }

    public static StartStopTuple getTagStart() {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.TAG, null, false, null, 0);
    }

    public static StartStopTuple getTagStop() {
        return new StartStopTuple(null, RecordingLevel.LOW, DriveStartStopMethod.TAG, null, false, null, 0);
    }

    @Override
    public String toString() {
        return "" +
                "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", trigger=" + trigger +
                ", phantom=" + phantom +
                ", cannedTripIdentifier=" + cannedTripIdentifier +
                ", systemBootTime=" + systemBootTime +
                ", batteryDrainRate=" + batteryDrainRate +
                ", sessionTripCount=" + sessionTripCount +
                "}";
    }

    private StartStopTuple(String driveId,
                           RecordingLevel level,
                           DriveStartStopMethod method,
                           String trigger,
                           boolean phantomStop,
                           String cannedTripIdentifier,
                           int sessionTripCount) {
        this.driveId = driveId;
        this.level = level;
        this.method = method;
        this.phantom = phantomStop;
        this.cannedTripIdentifier = cannedTripIdentifier;
        this.trigger = trigger;
        this.batteryDrainRate = null;
        // Boot-relative time of the factory call; the Parcel constructor instead restores the
        // sender's value.
        this.systemBootTime = SystemClock.elapsedRealtime();
        this.sessionTripCount = sessionTripCount;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one side without the other
     * shifts every later field.
     */
    private StartStopTuple(Parcel in) {
        driveId = in.readString();
        level = in.readParcelable(RecordingLevel.class.getClassLoader());
        method = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
        cannedTripIdentifier = in.readString();
        trigger = in.readString();
        phantom = in.readInt() == 1;
        systemBootTime = in.readLong();
        final double drainRate = in.readDouble();
        // -1 is the null marker, so a real drain rate of exactly -1 also comes back as null.
        batteryDrainRate = drainRate == -1 ? null : drainRate;
        sessionTripCount = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(driveId);
        out.writeParcelable(level, flags);
        out.writeParcelable(method, flags);
        out.writeString(cannedTripIdentifier);
        out.writeString(trigger);
        out.writeInt(phantom ? 1 : 0);
        out.writeLong(systemBootTime);
        out.writeDouble(batteryDrainRate == null ? -1 : batteryDrainRate);
        out.writeInt(sessionTripCount);
    }


}
