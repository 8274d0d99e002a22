/*
 * Holds one recorded drive: its id, last update time, start method, last location, distance and
 * tag identifiers. It is built either from stored values or from a start tuple. The tuple-based
 * constructor takes the tuple's driveId when it is valid, and otherwise makes an uppercase random
 * UUID. isRestartable checks whether the last update is recent enough to resume.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.util.Sp;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RecordingDrive {
    final String driveId;
    long lastUpdateTs;
    DriveStartStopMethod startMethod;
    boolean hasStartLocation;
    Location lastLocation;
    float tripDistance;
    long endTs;
    final String tagMacAddress;
    final int tagTripNumber;
    /**
     * Neither constructor sets this field, so it stays 0 until something assigns it.
     */
    long lastResumeTs = 0;

    RecordingDrive(String driveId, long lastUpdateTs, DriveStartStopMethod startMethod,
                   boolean hasStartLocation, Location currentLocation, float tripDistance,
                   String tagMacAddress, int tagTripNumber, int unused) {
        this.driveId = driveId;
        this.lastUpdateTs = lastUpdateTs;
        this.startMethod = startMethod;
        this.hasStartLocation = hasStartLocation;
        this.lastLocation = currentLocation;
        this.tripDistance = tripDistance;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
    }

    boolean isRestartable() {
        try {
            // The minute limit is read from the is_restartable_max_minutes preference on every
            // call.
            long maxMinutes = Sp.getPreferenceAsLong(Sp.get(), 10, "is_restartable_max_minutes", "10");
            // Java integer division truncates toward zero. An update 10 min 59 s ago gives 10,
            // which passes a limit of 10. An update up to 59 s in the future gives 0 and also
            // passes.
            long minutes = (Clock.now() - lastUpdateTs) / 60000;
            if (minutes >= 0 && minutes <= maxMinutes) {
                CLog.i("RecordingDrive", "drive is restartable driveId=" + driveId);
                return true;
            } else {
                CLog.i("RecordingDrive", "drive is not restartable driveId=" + driveId);
                return false;
            }
        } catch (Exception e) {
            CLog.e("RecordingDrive", "isRestartable", e);
            return false;
        }
    }

    @Override
    public String toString() {
        return "RecordingDrive [driveId=" + driveId + ", lastUpdateTS="
                + lastUpdateTs + ", startMethod=" + startMethod
                + ", hasStartLocation=" + hasStartLocation
                + ", currentLocation=" + lastLocation + ", tripDistance="
                + tripDistance + ", tagMacAddress=" + tagMacAddress
                + ", tagTripNumber=" + tagTripNumber + "]";
    }

    /**
     * Accepts one or more ASCII letters, digits or hyphens, so an empty string fails.
     * Pattern.matcher throws on null, which is why the constructor checks for null first.
     */
    static boolean isValidDriveId(String driveId) {
        Pattern p = Pattern.compile ("^[a-zA-Z0-9-]+$");
        Matcher m = p.matcher (driveId);
        return m.matches();
    }

    RecordingDrive(StartStopTuple tuple, String macAddress, int tripNumber, int unused) {
        if (tuple.driveId != null && isValidDriveId(tuple.driveId)) {
            CLog.i("RecordingDrive", "Using inputted driveId "+tuple.driveId);
            driveId = tuple.driveId;
        } else {
            // Uppercasing with Locale.US keeps the hex letters independent of the default locale.
            // The result always passes isValidDriveId.
            driveId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        lastUpdateTs = Clock.now();
        startMethod = tuple.method;
        hasStartLocation = false;
        lastLocation = null;
        tripDistance = 0;
        tagMacAddress = macAddress;
        tagTripNumber = tripNumber;
    }
}
