/*
 * Tracks at most one phone-only trip at a time and decides when it should end on its own.
 * notifyAutoStart broadcasts a start tuple and creates a PhoneOnlyTrip. addLocation and
 * addUserActivity feed that trip only while the toggle value is on and the trip is ongoing.
 * performInDriveChecks runs checkInDrive, which tests battery, GPS recency, airplane mode,
 * sustained high speed, staying in place and finally a user-activity score, in that order, and
 * returns the first reason found. notifyAutoStop hands the trip to the listener, broadcasts a stop
 * tuple and drops the trip. trafficStartTs is shared by detectDriveStop and broadcastTuple, and
 * each start or stop broadcast resets it.
 */
package com.talvario.sdk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;

import java.util.concurrent.TimeUnit;

/**
 * Monitors location and user activity data to detect trip stops.
 */
class PhoneOnlyStopDetector extends ToggleState {

    private final BtAutoManager bluetoothProvider;
    private final BatteryMonitor batteryMonitor;
    private final LocationUtils airplaneModeChecker;
    private final PhoneOnlyStartDetector listener;
    private final ConnectionManager connectionManager;
    private final LocalBroadcastManager broadcastManager;
    private final DriveDetectorConfig config;

    /**
     * -1 means no fix yet. notifyAutoStart also sets it, so the NO_LOCATION window is measured
     * from the trip start until real fixes arrive.
     */
    private long lastGpsTs = -1; // the last ts we think we received a GPS point (may be inaccurate)


    /**
     * Time at which the activity score first entered the traffic band, at or above
     * trafficSpeedThreshold but below endSpeedThreshold. -1 means no traffic monitoring is
     * running.
     */
    private long trafficStartTs = -1;

    /**
     * Null between a stop and the next start. notifyAutoStop sets it back to null.
     */
    PhoneOnlyTrip trip = null;

    PhoneOnlyStopDetector(PhoneOnlyStartDetector listener, BtAutoManager bluetoothProvider, BatteryMonitor batteryMonitor,
                          ConnectionManager connectionManager, LocationUtils airplaneModeChecker, LocalBroadcastManager broadcastManager,
                          DeviceEventsManager manager, DriveDetectorConfig config) {
        this.listener = listener;
        this.bluetoothProvider = bluetoothProvider;
        this.batteryMonitor = batteryMonitor;
        this.airplaneModeChecker = airplaneModeChecker;
        this.connectionManager = connectionManager;
        this.broadcastManager = broadcastManager;
        this.config = config;

        // Requires the monitoring speed to be no higher than the stop threshold. Java checks this
        // only when assertions are enabled.
        assert config.startMonitorSpeed <= config.speedThreshold;
    }

    /**
     * A non-positive window turns the check off. Example: with a window of 300000 ms, a last fix
     * 200 s ago gives an age of 200000, so the result is true. At 400 s the result is false and
     * the drive stops with NO_LOCATION.
     */
    private boolean hasRecentGps(long now) {
        if (config.recentGpsWindowMs <= 0) {
            return true;
        }
        long age = now - lastGpsTs;
        if (age < config.recentGpsWindowMs) {
            CLog.d("PhoneOnlyStopDetector", "receivedRecentGps: recently received location or drive recently started, elapsed=" + age);
            return true;
        }
        CLog.i("PhoneOnlyStopDetector", "receivedRecentGps: no location for " + (age/1000) + "s so stopping drive");
        return false;
    }

    /**
     * Needs more than 3 fixes in the window. It returns true when 4 fixes in a row, in queue
     * order, have sp above 90, and any slower fix restarts the count. Example: for
     * 95,95,80,95,95,95,95 the count restarts at 80 and triggers on the fourth 95 after it.
     */
    private boolean hasAirplaneSpeed() {
        if (trip.gpsLocations.size() <= 3) {
            return false;
        }
        // counts consecutive fixes above airplane speed
        int airplaneSpeedCount = 0;
        for (Location l : trip.gpsLocations) {
            if (l.sp > 90) {
                airplaneSpeedCount++;
                if (airplaneSpeedCount > 3) {
                    CLog.i("PhoneOnlyStopDetector", "airplaneSpeedCount= " + airplaneSpeedCount + " - stopping");
                    return true;
                }
            } else {
                airplaneSpeedCount = 0;
            }
        }
        return false;
    }

    /**
     * A non-positive recentDistanceThreshold turns this check off. A null trip never counts as
     * stationary.
     */
    private boolean isStationaryTrip() {
        if (config.recentDistanceThreshold <= 0) {
            return false;
        }
        if (trip == null) {
            return false;
        }
        return trip.isStationary(config);
    }




    /**
     * lastGpsTs takes the clock time when the fix is received, not the fix's own timestamp.
     */
    void addLocation(Location l) {
        if (!getValue() || !isTripOngoing()) {
            return;
        }
        lastGpsTs = Clock.now();

        CLog.v("PhoneOnlyStopDetector", "adding location " + l);
        trip.addLocation(l);
    }

    // Returns the reason if an automatic drive stop was detected, else null
    PhoneOnlyStopReason checkInDrive() {
        // trip is dereferenced without a null check. performInDriveChecks only calls this after
        // isTripOngoing has excluded a null trip.
        long now = Clock.now();

        // bt detection stuff
        String btVehicle = bluetoothProvider.getConnectedVehicle();
        // setBtVehicle records only the first non-null vehicle. So the comparison below is against
        // the vehicle seen at the start, or the first one seen later.
        trip.setBtVehicle(btVehicle);
        boolean connectedToBluetooth = trip.isSameBtVehicle(btVehicle);
        // A matching Bluetooth vehicle counts only once the trip's max speed has exceeded 5.36.
        // Below that speed, the activity-based check still runs.
        if (connectedToBluetooth) {
            // check speed (m/s)
            connectedToBluetooth = trip.maxSpeed > 5.36f;
        }

        // stop on low battery or power save
        if (!batteryMonitor.checkBatteryOk(true)) {
            batteryMonitor.readBatteryTuple();
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due low battery/power save");
            return PhoneOnlyStopReason.LOW_BATTERY;
        }
        if (!hasRecentGps(now)) {
            return PhoneOnlyStopReason.NO_LOCATION;
        }
        if (airplaneModeChecker.isAirplaneModeOn()) {
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due to airplane mode");
            return PhoneOnlyStopReason.AIRPLANE_MODE;
        }
        if (hasAirplaneSpeed()) {
            return PhoneOnlyStopReason.TOO_FAST;
        }

        // check for stationary movement
        if (isStationaryTrip()) {
            return PhoneOnlyStopReason.DISTANCE;
        }


        // Every earlier stop reason applies even with Bluetooth connected. A connected vehicle
        // only skips the user-activity scoring below.
        if (!connectedToBluetooth) {
            // Use user activity, possibly overridden with high speed movement
            PhoneOnlyStopReason detectStopReason = detectDriveStop(now);
            if (detectStopReason != null) {
                return detectStopReason;
            }
        }
        CLog.di("PhoneOnlyStopDetector", "inDriveChecks", "recently received location or drive recently started. BtAuto=" + connectedToBluetooth);

        return null;
    }

    boolean isTripOngoing() {
        return trip != null && trip.isOngoing();
    }

    void performInDriveChecks() {
        if (!getValue() || !isTripOngoing()) {
            return;
        }
        CLog.v("PhoneOnlyStopDetector", "performInDriveChecks");

        if (trip == null) {
            CLog.w("PhoneOnlyStopDetector", "performInDriveChecks: null trip");
            return;
        }

        PhoneOnlyStopReason stopReason = checkInDrive();

        if (stopReason != null) {
            notifyAutoStop(stopReason);
        }
    }

    /**
     * Tuples with no activities are ignored. An IN_VEHICLE dominant type also refreshes
     * trip.lastDrivingTs.
     */
    void addUserActivity(UserActivity activity) {
        if (getValue() && isTripOngoing()) {
            if (activity != null && activity.activities != null && activity.activities.size() != 0) {
                CLog.v("PhoneOnlyStopDetector", "adding user activity " + activity);
                trip.addUserActivity(activity);
                if (activity.maxType == DetectedActivityType.IN_VEHICLE) {
                    trip.lastDrivingTs = Clock.now();
                }
            } else {
                CLog.i("PhoneOnlyStopDetector", "No activites in tuple, ignoring");
            }
        }
    }

    /**
     * Returns 2 when the windowed GPS speeds do not show movement, and 0 otherwise. That happens
     * when fewer than trafficNonzeroCount fixes have a nonzero speed, or when their mean is below
     * trafficGpsSpeedThreshold. Example: with a count threshold of 3, speeds 0,2,4,0 give 2
     * nonzero fixes, so the result is 2. With a speed threshold of 3, speeds 2,4,6 give a mean of
     * 4, so the result is 0.
     */
    private int evaluateSpeed() {
        float trafficGpsSpeedThreshold = config.trafficGpsSpeedThreshold;
        int NONZERO_COUNT_THR = config.trafficNonzeroCount;

        int gpsListSize = trip.gpsLocations.size();
        int nonzeroCount = 0;
        int ret = 0;
        float speedSum = 0;
        for (Location l : trip.gpsLocations) {
            if (l.sp != 0.0) {
                speedSum += l.sp;
                nonzeroCount++;
            }
        }
        String msg;
        if (nonzeroCount < NONZERO_COUNT_THR) {
            msg = "nonz: " + nonzeroCount + "/" + gpsListSize;
            ret = 2;
        } else {
            float meanSpeed = speedSum / nonzeroCount;
            msg = "nona: " + meanSpeed + " " + speedSum + " " + nonzeroCount + " " + gpsListSize;
            // The negated comparison also yields 2 when the mean is NaN. That happens with zero
            // nonzero fixes and a non-positive count threshold, since 0/0 is NaN.
            if (!(meanSpeed >= trafficGpsSpeedThreshold)) {
                ret = 2;
            }
        }
        if (ret != 0) {
            CLog.i("PhoneOnlyStopDetector", msg);
        } else {
            CLog.d("PhoneOnlyStopDetector", msg);
        }
        return ret;
    }

    /**
     * For a trip that already has a stopReason, the listener is not called again. The stop tuple
     * is still broadcast and the trip is still cleared.
     */
    void notifyAutoStop(PhoneOnlyStopReason r) {
        if (trip == null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: no known trip");
            return;
        }
        if (trip.stopReason != null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: existing trip already stopped");
        } else {
            listener.stopTrip(trip, r);
        }

        StartStopTuple tuple = StartStopTuple.getAutomaticStop(trip.phantom, r);

        broadcastTuple(tuple);
        trip = null;
    }

    /**
     * Does nothing while the toggle is off. Any current trip reference is replaced without calling
     * the listener.
     */
    void notifyAutoStart(PhoneOnlyStartReason r) {
        if (!getValue()) {
            return;
        }
        broadcastTuple(StartStopTuple.getAutomaticStart(r));
        CLog.v("PhoneOnlyStopDetector", "notifyAutoStart " + r);
        lastGpsTs = Clock.now(); // treat this as a gps point so that we don't get a NO_LOCATION trip stop before the gps locations arrive
        trip = new PhoneOnlyTrip(r, connectionManager.getWiFiBssid(), bluetoothProvider.getConnectedVehicle());
    }

    /**
     * Clearing trafficStartTs here means every new trip, and every stop, begins with no pending
     * traffic ramp. A null broadcastManager skips only the send.
     */
    private void broadcastTuple(StartStopTuple tuple) {
        trafficStartTs = -1;

        Intent i = new Intent("com.talvario.action.START_STOP_CHANGE");
        i.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);

        LocalBroadcastManager lbm = broadcastManager;
        if (lbm != null) {
            lbm.sendBroadcast(i);
        }
    }

    /**
     * Sums one score term per activity in the trip's 2-minute window, then clamps a negative total
     * to 0. Each term is 100 minus inVehicleConfidence minus endBuffer, plus a weighted adjustment
     * for the dominant type; an IN_VEHICLE dominant type adds nothing. Example: with endBuffer 10,
     * a STILL sample with inVehicleConfidence 10, maxConfidence 80, stillZ 50 and stillUpperWeight
     * 1 gives 100-10-10+30 = 110.
     */
    PhoneOnlyStopReason detectDriveStop(long now) {
        float s = 0;
        for (UserActivity activity : trip.userActivities) {
            float endBuffer = config.endBuffer;
            float inVehicleConfidence = activity.inVehicleConfidence;
            float IN_VEHICLE_THRESHOLD = 100.0f - inVehicleConfidence - endBuffer;
            float confidence;
            if (activity.maxType == DetectedActivityType.STILL) {
                confidence = activity.maxConfidence;
                float stillZ = config.stillZ;
                if (!(confidence >= stillZ)) {
                    IN_VEHICLE_THRESHOLD += (stillZ - confidence) * config.stillLowerWeight;
                } else {
                    IN_VEHICLE_THRESHOLD += (confidence - stillZ) * config.stillUpperWeight;
                }
            } else if (activity.maxType == DetectedActivityType.ON_FOOT) {
                confidence = activity.maxConfidence;
                IN_VEHICLE_THRESHOLD += confidence * config.onFootWeight;
            } else if (activity.maxType == DetectedActivityType.ON_BICYCLE) {
                confidence = activity.maxConfidence;
                IN_VEHICLE_THRESHOLD += confidence * config.onBicycleWeight;
            } else if (activity.maxType == DetectedActivityType.TILTING) {
                confidence = activity.maxConfidence;
                IN_VEHICLE_THRESHOLD += confidence * config.tiltingWeight;
            } else if (activity.maxType == DetectedActivityType.UNKNOWN) {
                confidence = activity.maxConfidence;
                IN_VEHICLE_THRESHOLD += confidence * config.unknownWeight;
            }
            s += IN_VEHICLE_THRESHOLD;
        }

        CLog.d("PhoneOnlyStopDetector", "s_stop=" + s + " s_thr_e=" + config.endSpeedThreshold + " traffic_S_THR=" + config.trafficSpeedThreshold);
        if (s < 0) {
            s = 0;
        }

        // The score falls into one of three bands. At or above endSpeedThreshold the stop checks
        // below run. In the traffic band the timer starts. Below it, the timer is cleared.
        if (s >= config.endSpeedThreshold) { // basic threshold for stopping
            // traffic monitoring running longer than the ramp threshold: check gps speeds
            if (trafficStartTs != -1 && (now - trafficStartTs) > config.trafficRampThreshold) {
                int sv = evaluateSpeed();
                if (sv == 2) {
                    return PhoneOnlyStopReason.SPEED;
                }
                CLog.i("PhoneOnlyStopDetector", "detectDriveStop: in traffic");
                trafficStartTs = -1;
            } else {
                // possible fast ramp up detected
                if (trafficStartTs != -1) {
                    CLog.v("PhoneOnlyStopDetector", "recent traffic monitor " + (now - trafficStartTs) + " <= " + config.trafficRampThreshold);
                }
                long ms = now - trafficStartTs;
                // check for high speed gps within the last 2 minutes
                for (Location l : trip.gpsLocations) {
                    // Any fix faster than 5.36 whose epoch is within 2 minutes of now blocks the
                    // activity-based stop. This uses l.epoch, while the trip trims its queue by
                    // l.ts.
                    if (l.sp > 5.36f
                            && (now - l.epoch) < TimeUnit.MINUTES.toMillis(2)) {
                        CLog.v("PhoneOnlyStopDetector", "detectDriveStop: recent high speed overriding user activity");
                        return null;
                    }
                }

                CLog.i("PhoneOnlyStopDetector", "detectDriveStop: fast s_stop ramp up in " + (ms) + " (ms)");
                return PhoneOnlyStopReason.USER_ACTIVITY;
            }
        } else if (s >= config.trafficSpeedThreshold) {
            // Set only when the score first enters the band, so staying in the band keeps the
            // original start time.
            if (trafficStartTs == -1) {
                trafficStartTs = now;
            }
        } else if (trafficStartTs != -1) {
            trafficStartTs = -1;
        }

        CLog.v("PhoneOnlyStopDetector", "trafficMonitoringStartT=" + trafficStartTs);

        return null;
    }


}
