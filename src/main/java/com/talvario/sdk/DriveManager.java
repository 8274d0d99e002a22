/*
 * Tracks the single drive being recorded and mirrors its lifecycle into the pending_drives table.
 * recordStartStop opens a drive on a HIGH recording level and closes it on any other level. When
 * opening, it either resumes a restartable interrupted drive or inserts a fresh row. Between those
 * calls, updateCurrentDriveLocation feeds GPS fixes into the open drive. The currentDrive field is
 * the shared state: a start sets it, location updates read it and a stop clears it, so a stop
 * expects an earlier start. createRawModeTuple separately derives a repeatable raw-data decision
 * from a drive id.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.Sp;

import java.util.TimeZone;

class DriveManager {

    private final CoreEnv env;
    private final CurrentTripRecorder eventSink;
    private final DriveDb driveDb;

    /**
     * The drive currently open; it is null between a stop and the next start, and while null
     * updateCurrentDriveLocation ignores every fix.
     */
    private RecordingDrive currentDrive;

    InterruptedTripManager driveNotifier;

    DriveManager(CoreEnv env, CurrentTripRecorder tuplePublisher,
                 DriveDb driveDb,
                 InterruptedTripManager driveNotifier) {
        this.env = env;
        this.eventSink = tuplePublisher;
        this.driveDb = driveDb;
        this.driveNotifier = driveNotifier;
    }


    /**
     * Records the start or stop of a drive in the pending_drives table and returns the drive id.
     */
    String recordStartStop(StartStopTuple sst, TagStatus tagStatus) {
        // get the tag status
        String tagMacAddress = null;
        // Without a tag status, these -1 counts are stored as they are, both on the new drive and
        // in its row.
        int tripNumber = -1;
        int connNumber = -1;
        if (tagStatus != null) {
            tagMacAddress = tagStatus.tagMacAddress;
            tripNumber = tagStatus.getTripCount();
            connNumber = tagStatus.getCountConnections();
        }

        String driveId = null;
        if (sst.level == RecordingLevel.HIGH) {
            // record a start of drive
            if (currentDrive != null) {
                CLog.e("DriveManager", "setRecordingLevel currentDrive=" + currentDrive);
            }
            // A start always discards any in-memory drive, so only the database decides whether an
            // earlier drive is resumed.
            currentDrive = null;

            // if there is a drive still pending, we may need to record an 'incomplete' drive
            // and potentially restart it
            RecordingDrive pendingDrive = driveDb.getInterruptedDrive();
            if (pendingDrive != null) {
                // Resume only when the interrupted drive is restartable and was started by the
                // same method. For tag starts, the tag's MAC address and trip count must also
                // match, so a new trip on the same tag begins a new drive.
                if (pendingDrive.isRestartable()
                        && (sst.method == pendingDrive.startMethod)
                        && ((sst.method != DriveStartStopMethod.TAG)
                        || (tagMacAddress.equals(pendingDrive.tagMacAddress)
                        && tripNumber == pendingDrive.tagTripNumber))) {
                    currentDrive = pendingDrive;
                    CLog.i("DriveManager", "restarting " + currentDrive);
                } else {
                    // An interrupted drive that can't be resumed is closed by writing a stop tuple
                    // for its id, and a new drive is then inserted below.
                    StartStopTuple interruptedStop = StartStopTuple.getInterruptedStop(pendingDrive.driveId);
                    TupleWriter.writeStartStop(env.getContext(), interruptedStop);
                }
            }
            if (currentDrive == null) {
                ContentValues pendingDriveCV = new ContentValues();
                currentDrive = new RecordingDrive(sst, tagMacAddress, tripNumber, connNumber);
                CLog.i("DriveManager", "starting " + currentDrive);
                pendingDriveCV.put("drive_id", currentDrive.driveId);
                // start_ts and last_update_ts begin equal; later fixes advance only
                // last_update_ts.
                pendingDriveCV.put("start_ts", currentDrive.lastUpdateTs);
                pendingDriveCV.put("last_update_ts", currentDrive.lastUpdateTs);
                pendingDriveCV.put("tz", TimeZone.getDefault().getID());
                pendingDriveCV.put("is_manual_start", DriveStartStopMethod.getDriveStartStopMethodCode(sst.method));
                pendingDriveCV.put("tag_mac_address", tagMacAddress);
                pendingDriveCV.put("tag_trip_number", tripNumber);
                pendingDriveCV.put("tag_connection_count", connNumber);
                pendingDriveCV.put("is_hidden", 0); //hidden until the end, if phantom

                SQLiteDatabase db = getDatabase();
                db.insert("pending_drives", null, pendingDriveCV);
            }
            driveId = currentDrive.driveId;
        } else { // stop the drives
            // An entry with a null location is enqueued for the drive before it is closed.
            eventSink.enqueue(new TripLocationEntry(currentDrive.driveId, null));

            // An end time already set on the drive is kept; otherwise the stop time is taken now.
            if (currentDrive.endTs == 0) {
                currentDrive.endTs = Clock.now();
            }
            ContentValues pendingDriveCV = new ContentValues();
            pendingDriveCV.put("end_ts", currentDrive.endTs);
            // is_hidden is raised only for phantom stops; a non-phantom stop leaves the 0 written
            // at start.
            if (sst.phantom) {
                pendingDriveCV.put("is_hidden", 1);
            }
            SQLiteDatabase db = getDatabase();
            db.update("pending_drives", pendingDriveCV, "drive_id = ?", new String[] {
                    currentDrive.driveId
            });

            driveId = currentDrive.driveId;
            // Clearing the drive makes later location updates no-ops until the next start.
            currentDrive = null;
        }

        // cancel the end of drive worker
        driveNotifier.cancelEndWorker(env.getContext(), driveId);
        return driveId;
    }

    /**
     * Builds the raw mode decision for a drive from the configured trip percentage.
     */
    RawModeTuple buildRawModeTuple(String driveId) {
        // Reads the filterengine_raw_mode_trip_percentage preference, passing 0 as the fallback
        // values.
        float filterengineRawModeTripPercentage =
                Sp.getPreferenceAsFloat(
                        env.getSp(),
                        0F,
                        "filterengine_raw_mode_trip_percentage",
                        "0");

        RawModeTuple rawModeTuple = createRawModeTuple(filterengineRawModeTripPercentage, driveId);

        CLog.i("DriveManager", "filterEngineRawMode:" + rawModeTuple.rawMode + ", filterengineRawModeTripPercentage:" + filterengineRawModeTripPercentage + ", driveId:" + driveId);

        return rawModeTuple;
    }

    /**
     * Decides raw mode from the given percentage and the first four bytes of the drive id.
     */
    RawModeTuple createRawModeTuple(float filterengineRawModeTripPercentage, String driveId) {
        boolean filterEngineRawMode;
        Long driveIdLong = null;
        Long maxDriveIdLong = null;

        // allow range from 0% to 100% for the raw data collection probability
        filterengineRawModeTripPercentage = Math.min(Math.max(filterengineRawModeTripPercentage, 0F), 100F);

        //cover edge cases first
        if (filterengineRawModeTripPercentage == 0F) {
            filterEngineRawMode = false;
        } else if (filterengineRawModeTripPercentage == 100F) {
            filterEngineRawMode = true;
        } else if (driveId == null) {
            filterEngineRawMode = false;
        } else {
            try {
                //otherwise, dependent on percentage chance based on driveId
                String cleanFirstEightChar = driveId.replace("-", "");
                // After dashes are removed, the first eight hex digits are read as four bytes with
                // the first byte lowest, giving a number in 0..2^32-1. For an id starting 0a1b2c3d
                // the value is 0x3d2c1b0a. The same id therefore always yields the same decision.
                long driveIdHex = ((Long.parseLong(cleanFirstEightChar.substring(0, 2), 16)) << 0) +
                        ((Long.parseLong(cleanFirstEightChar.substring(2, 4), 16)) << 8) +
                        ((Long.parseLong(cleanFirstEightChar.substring(4, 6), 16)) << 16) +
                        ((Long.parseLong(cleanFirstEightChar.substring(6, 8), 16)) << 24);
                // Scales the percentage onto 2^32, so 25 gives 1073741824, and ids whose value
                // falls below it get raw mode.
                long maxDriveIdHex = (long) ((filterengineRawModeTripPercentage / 100.0) * 4.294967296E9);

                filterEngineRawMode = (driveIdHex < maxDriveIdHex);
                driveIdLong = new Long(driveIdHex);
                maxDriveIdLong = new Long(maxDriveIdHex);
            } catch (Exception e) {
                // An id shorter than eight characters after dash removal, or with non-hex
                // characters among them, throws here; it then gets no raw mode and null numeric
                // fields.
                filterEngineRawMode = false;
            }
        }

        return new RawModeTuple(filterEngineRawMode, filterengineRawModeTripPercentage, driveId, driveIdLong, maxDriveIdLong);
    }

    /**
     * Adds a GPS fix to the open drive, processing at most one fix per 10 seconds once a fix has
     * been kept. Each kept fix updates the start or end coordinates, the running trip distance and
     * last_update_ts in the drive's row.
     */
    void updateCurrentDriveLocation(Location location) {
        // sanity check before we try to write to the drive database
        if (currentDrive == null) {
            return;
        } else if (location.source != LocationSource.GPS) {
            return;
        }

        long now = Clock.now();
        long elapsed = now - currentDrive.lastUpdateTs;
        // The throttle applies only after a fix has been kept, so the first fix after a start is
        // processed even if it arrives within 10 seconds.
        if (elapsed < 10000 && currentDrive.lastLocation != null) {
            CLog.v("DriveManager", "dropping location sample because we got one " + (elapsed / 1000) + "s ago");
            return;
        }
        // The timestamp advances before the write, so a failed write below still throttles the
        // next fix.
        currentDrive.lastUpdateTs = now;
        CLog.v("DriveManager", "set lastUpdateTS " + currentDrive.lastUpdateTs);

        try {
            SimpleLocation simpleLocation = Location.getSimpleLocation(location);

            ContentValues pendingDriveCV = new ContentValues();

            // enqueue the location of the current drive
            if (env.getInternalConfiguration().isStoringLocationLocallyEnabled()) {
                eventSink.enqueue(new TripLocationEntry(currentDrive.driveId, simpleLocation));

                // Start coordinates are written once per drive, and each later fix overwrites the
                // end coordinates. With local storage disabled neither is written, and
                // hasStartLocation stays false.
                if (!currentDrive.hasStartLocation) {
                    // first loc
                    pendingDriveCV.put("start_lat", simpleLocation.getLatitude());
                    pendingDriveCV.put("start_lon", simpleLocation.getLongitude());
                    currentDrive.hasStartLocation = true;

                } else {
                    pendingDriveCV.put("end_lat", simpleLocation.getLatitude());
                    pendingDriveCV.put("end_lon", simpleLocation.getLongitude());
                }
            }

            if (currentDrive.lastLocation != null) {
                // The distance from the previous fix, divided by 1000, is added only when
                // positive, so an identical repeated fix doesn't rewrite trip_distance.
                float d = currentDrive.lastLocation.distanceTo(location) / 1000.0f;
                if (d > 0) {
                    currentDrive.tripDistance += d;
                    pendingDriveCV.put("trip_distance", currentDrive.tripDistance);
                    CLog.d("DriveManager", "connect-the-dots-gps tripDistance=" + currentDrive.tripDistance);
                }
            }
            // Kept even when local storage is off, so distance still accumulates.
            currentDrive.lastLocation = location;

            pendingDriveCV.put("last_update_ts", now);

            SQLiteDatabase db = getDatabase();
            db.update("pending_drives", pendingDriveCV, "drive_id = ?", new String[] {
                    currentDrive.driveId
            });
        } catch (Exception e) {
            // Any failure is logged and swallowed; the in-memory drive keeps whatever changes were
            // already made.
            CLog.e("DriveManager", "updateCurrentDriveLocation", e);
        }

    }


    private SQLiteDatabase getDatabase() {
        return driveDb.getDb();
    }
}
