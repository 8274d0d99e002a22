/*
 * Decides whether a drive is starting from three inputs: activity readings, recent location speeds
 * and the history of finished trips. detectDriveStart keeps a running confidence score and count
 * that newBelief maps to a belief of 0, 1 or 2. addSpeedSample fills a five-slot ring of locations
 * that decideFromSpeeds buckets by speed. Lower beliefs mean stronger evidence: 0 is returned for
 * car-like speeds, and 2 after reset or when nothing points to a drive. stopTrip and addGpsBurst
 * keep the last three trips, and shouldSuppress reads them to veto starts when the Wi-Fi is
 * unchanged or every recent trip was a phantom. All entry points lock on the instance.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.DetectedUserActivity;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.util.Sp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class PhoneOnlyStartDetector {
    private static PhoneOnlyStartDetector INSTANCE;

    /**
     * decideFromSpeeds and detectDriveStartOnGeoexit treat this reading as stale after 5 minutes,
     * and detectDriveStart compares it with each new reading to drop duplicates.
     */
    private UserActivity lastActivity = null; // last user activity
    /**
     * Newest trip last. stopTrip and addGpsBurst drop the oldest entry, so there are at most
     * three.
     */
    private final Deque<PhoneOnlyTrip> recentTrips = new ArrayDeque<>();
    /**
     * Ring of the last five location samples. decideFromSpeeds nulls any slot more than one minute
     * from now, so a full ring means five fresh samples.
     */
    private final Location[] recentLocations = new Location[5];
    /**
     * addSpeedSample increments before it writes, so the first sample lands in slot 1, then 2, 3,
     * 4, 0, and so on.
     */
    private int sampleIndex = 0; // < sizeOf(recentLocations), current index within recentLocations. roll over at sizeOf()

    private final DriveDetectorConfig driveConfig;
    private final ConnectionManager connectionManager;

    PhoneOnlyStartDetector(DriveDetectorConfig driveConfig, ConnectionManager connectionManager) {
        this.driveConfig = driveConfig;
        this.connectionManager = connectionManager;
    }

    /**
     * Lazily builds the singleton with the shared config and connection manager, so the same
     * detector state is seen by every caller.
     */
    static synchronized PhoneOnlyStartDetector getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PhoneOnlyStartDetector(DriveDetectorConfig.load(context), ConnectionManager.get(context));
        }
        return INSTANCE;
    }

    /**
     * Values from the last logged speed decision. logSpeedResult compares against them to skip
     * repeating the same log line within a minute.
     */
    private int lastBelief = -1;
    private long lastLogTime = -1;
    private boolean lastHasActivity = false;
    private String lastExtra = null;
    private UserActivityTransition lastTransition;

    /**
     * Drops stale samples, then returns 2 unless five fresh speeds exist. Speeds of 90 or more
     * give 2, two speeds at or above 8.94 give 0, and three at or above 5.36 give 0 or 1 depending
     * on recent activity evidence. For example, [10, 9.5, 3, 6, 2] has over20 = 2 and gives 0.
     */
    synchronized int decideFromSpeeds(String where) {
        long now = Clock.now();
        // Stale slots are cleared before the fullness check, so old samples cannot fill the
        // window.
        for (int i=0; i<recentLocations.length; i++) { // clear older samples
            if (recentLocations[i] != null && Math.abs(now - recentLocations[i].ts) > TimeUnit.MINUTES.toMillis(1)) {
                CLog.v("PhoneOnlyStartDetector", "clearing " + i);
                recentLocations[i] = null;
            }
        }
        // Read on each call so that a change to the bicycle setting applies at once.
        boolean onBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        if (!isSampleWindowFull()) {
            // must have 5 samples to consider
            return logSpeedResult(where, 2, now, null, null);
        }

        UserActivity ua = lastActivity;
        // A bicycle-dominated reading from the last 5 minutes blocks speed decisions when bicycle
        // recording is off, because bike speeds could otherwise look like a slow car.
        if (ua != null && now - ua.ts < TimeUnit.MINUTES.toMillis(5)) {
            if (!onBicycle && ua.maxType == DetectedActivityType.ON_BICYCLE) {
                // no speed decisions for on bicycle
                return logSpeedResult(where, 2, now, ua, null);
            }
        }

        // Each speed falls into at most one bucket, the highest it reaches, so a speed of 95
        // counts only toward over90.
        int over90 = 0;
        int over20 = 0;
        int over12 = 0;
        for (int i=0; i<recentLocations.length; i++) {
            // No null check is needed here, because isSampleWindowFull passed and nothing clears
            // slots in between under this lock.
            float sp = recentLocations[i].sp;
            if (sp >= 90) {
                over90++; // over 200mph.
            } else if (sp >= 8.94f) {
                over20++; // over 20mph
            } else if (sp >= 5.36f) {
                over12++; // over 12mph
            }
        }
        // The order matters: a single plane-like speed vetoes everything, even when other samples
        // would qualify as car speeds.
        if (over90 > 0) {
            // it might be a plane
            return logSpeedResult(where, 2, now, null, "airp");
        } else if (over20 > 1) {
            // it might be a car
            return logSpeedResult(where, 0, now, null, "car");
        } else if (over12 > 2) {
            // it might be a car
            if (lastActivity != null && now - lastActivity.ts < TimeUnit.MINUTES.toMillis(5)
                    && getLastCount() >= driveConfig.minInVehicleCount) {
                return logSpeedResult(where, 0, now, lastActivity, "slow, ua 0");
            } else if (lastTransition != null && lastTransition.getAgeInSeconds() < 10*60l) {
                return logSpeedResult(where, 0, now, null, "slow, uaT 0");
            } else {
                return logSpeedResult(where, 1, now, null, "slow, !ua 1");
            }
        } else {
            return logSpeedResult(where, 2, now, null, " 2");
        }
    }

    synchronized boolean isSampleWindowFull() {
        for (int i=0; i<recentLocations.length; i++) {
            if (recentLocations[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns NET when the last trip ended on the BSSID seen now, and PHANTOM when three stored
     * trips are all phantoms. Otherwise it returns null, meaning no suppression.
     */
    synchronized PhoneOnlySuppressReason shouldSuppress() {
        PhoneOnlyTrip trip = (recentTrips.size() == 0) ? null : recentTrips.getLast();
        // A last trip whose startTs is 0 is treated the same as having no trip at all.
        if (trip == null || trip.startTs == 0) {
            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "no recent trip found");
            return null;
        }

        // Only the newest trip's Wi-Fi is compared, and once that trip has a Wi-Fi environment the
        // phantom rule below is not consulted.
        if (driveConfig.suppressOnUnchangedWifi && trip.hasWiFiEnv()) {
            if (trip.isSameWiFiBssid(connectionManager.getWiFiBssid())) {
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "net");
                return PhoneOnlySuppressReason.NET;
            } else {
                // if we see a different BSSID, we definitely don't want to suppress
                clearPhantomState("WIFI_CHANGED");
                return null;
            }
        } else {
            if (!driveConfig.usePhantomDetection) {
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom suppression disabled");
                return null;
            }

            // Because the deque holds at most three trips, this plus the loop below requires
            // exactly three trips, all marked phantom.
            if (recentTrips.size() < 3) {
                CLog.d("PhoneOnlyStartDetector", "shouldSuppress: only " + recentTrips.size() + " previous trips");
                return null;
            }

            // are all recent trips phantoms?
            for (PhoneOnlyTrip t : recentTrips) {
                if (!t.phantom) {
                    CLog.d("PhoneOnlyStartDetector", "shouldSuppress: non phantom");
                    return null;
                }
            }

            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom");

            return PhoneOnlySuppressReason.PHANTOM;
        }
    }

    private int lastCount = 0;
    private float lastSpeed = 0;
    private int defaultBelief = 2;

    /**
     * Folds one activity reading into the score and count and returns the new belief. For example,
     * with defaults and a starting score of 0, an IN_VEHICLE reading at confidence 75 gives score
     * 45, count 1 and belief 1 (45 ≥ 30). A second such reading gives 90, and newBelief returns 0
     * for it before updateState clamps the stored score to 60.
     */
    synchronized int detectDriveStart(String where, UserActivity ua) {
        // Duplicates return the stored belief and leave the score, count and lastActivity
        // untouched.
        if (lastActivity != null && lastActivity.isDuplicate(ua)) {
            // ignore duplicates
            CLog.v("PhoneOnlyStartDetector", "detectDriveStart: dropping duplicate");
            return getDefaultBelief();
        }

        lastActivity = ua;

        float speed = getLastSpeed();
        int count = getLastCount();
        float nextSpeed = ua.inVehicleConfidence;
        int nextCount = 0;

        boolean onBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);
        // With bicycle recording on, the stronger of the vehicle and bicycle confidences feeds the
        // score, and the last matching bicycle entry wins.
        if (onBicycle) {
            int bicycleConfidence = 0;
            for (DetectedUserActivity dua : ua.activities) {
                if (dua.type == DetectedActivityType.ON_BICYCLE) {
                    bicycleConfidence = dua.confidence;
                }
            }
            nextSpeed = Math.max(ua.inVehicleConfidence, bicycleConfidence);
        }

        nextSpeed -= driveConfig.confidenceOffset;
        DetectedActivityType maxType = ua.maxType;
        // The count rises by one only when the dominant type is vehicle (or bicycle when
        // recorded), falls by one otherwise, and is floored at 0 and capped at minInVehicleCount
        // in updateState.
        if (maxType == DetectedActivityType.IN_VEHICLE
                || (onBicycle && maxType == DetectedActivityType.ON_BICYCLE)) {
            // add
            nextCount = count + 1;
        } else {
            // subtract
            nextCount = count - 1;
            if (nextCount < 0) nextCount = 0;
        }
        // The score is floored at 0 here and capped at speedThreshold in updateState, which keeps
        // it within 0 to 60 by default.
        float newSpeed = speed + nextSpeed;
        if (newSpeed < 0) newSpeed = 0;

        // The belief comes from the unclamped score, while the stored score is clamped afterwards.
        int newBelief = newBelief(newSpeed, nextCount, maxType, onBicycle);
        updateState(newSpeed, nextCount, newBelief, "ua", ua, where);
        return newBelief;
    }

    // store latest uat
    synchronized void setLastTransition(UserActivityTransition uaT) {
        lastTransition = uaT;
    }

    /**
     * Writes the sample into the next ring slot, overwriting the oldest one, and re-runs the speed
     * decision at once.
     */
    synchronized int addSpeedSample(String where, Location location) {
        if (++sampleIndex >= recentLocations.length) {
            sampleIndex = 0;
        }
        recentLocations[sampleIndex] = location;
        CLog.v("PhoneOnlyStartDetector", "Adding speed " + location.sp + " index=" + sampleIndex);
        return decideFromSpeeds(where);
    }

    /**
     * Returns the belief unchanged and only throttles logging. A line is written when the belief,
     * whether an activity is present, or the info text changes, or when a minute has passed since
     * the last line.
     */
    private int logSpeedResult(String where, int belief, long now, UserActivity ua, String info) {
        boolean hasUa = (ua != null);

        if (belief != lastBelief
                || hasUa != lastHasActivity
                || (info == null && lastExtra != null)
                || (info != null && !info.equals(lastExtra))
                || (now - lastLogTime >= TimeUnit.MINUTES.toMillis(1))) {

            StringBuilder b = new StringBuilder();
            b.append("sp [");
            for (int i=0; i< recentLocations.length; i++) {
                if (recentLocations[i] != null) {
                    // Samples older than a minute print as -1, and the newest slot is marked with
                    // *.
                    if (Math.abs(now - recentLocations[i].ts) > TimeUnit.MINUTES.toMillis(1)) {
                        b.append("-1");
                    } else {
                        b.append(String.format(Locale.US, "%.2f", recentLocations[i].sp));
                        if (i== sampleIndex) b.append("*");
                    }
                    if (i< recentLocations.length-1) b.append(" ");
                }
            }
            b.append("]");
            if(ua!=null) {
                b.append(" ");
                b.append(ua);
            }
            if (info != null) {
                b.append(" ").append(info);
            }
            CLog.i(where, b.toString());

            lastBelief = belief;
            lastLogTime = now;
            lastHasActivity = hasUa;
            lastExtra = info;
        } else {
            CLog.v(where, "logSpeedResult: skipped belief=" + belief + " hasUa=" + hasUa + " extra=" + info);
        }
        return belief;
    }

    private int getLastCount() {
        return lastCount;
    }

    private float getLastSpeed() {
        return lastSpeed;
    }
    private int getDefaultBelief() {
        return defaultBelief;
    }

    /**
     * Returns 1 or 2 only. It gives 1 when a fresh reading shows a confident vehicle, or when the
     * device moved past wifiLossDistance while the reading shows vehicle, still or tilting and no
     * foot or bicycle activity. A missing reading or one older than 5 minutes gives 2.
     */
    synchronized int detectDriveStartOnGeoexit(String where, float wifiD) {
        if (lastActivity == null) {
            CLog.i(where, "detectDriveStartOnGeoexit: no UA available");
            return 2;
        }
        long now = Clock.now();
        if ( (now - lastActivity.ts) > TimeUnit.MINUTES.toMillis(5)) {
            CLog.i(where, "detectDriveStartOnGeoexit: UA is stale " + lastActivity);
            return 2;
        }

        // With the default threshold of 60, a vehicle confidence of 50 or more is enough here.
        if (lastActivity.maxType == DetectedActivityType.IN_VEHICLE && lastActivity.inVehicleConfidence >= driveConfig.speedThreshold - 10) {
            CLog.i(where, "detectDriveStartOnGeoexit: driving " + lastActivity);
            return 1;
        }
        if (driveConfig.wifiLossDistance >= 0) {
            // For example, wifiD 300 with the default 250 and a STILL-dominated reading proceeds
            // to the activity scan. wifiD 200 falls through and gives 2.
            if (wifiD > driveConfig.wifiLossDistance && (
                    lastActivity.maxType == DetectedActivityType.IN_VEHICLE
                            ||lastActivity.maxType == DetectedActivityType.STILL
                            ||lastActivity.maxType == DetectedActivityType.TILTING)) {
                // Any foot, walking, running or bicycle entry anywhere in the reading's list
                // vetoes the match, even when it is not the dominant type.
                for (DetectedUserActivity dua : lastActivity.activities) {
                    switch (dua.type) {
                        case ON_BICYCLE:
                        case ON_FOOT:
                        case WALKING:
                        case RUNNING:
                            CLog.i(where, "detectDriveStartOnGeoexit: UA mismatch, WiFiD=" + wifiD + " " + lastActivity);
                            return 2;
                    }
                }
                CLog.i(where, "detectDriveStartOnGeoexit: UA match, WiFiD=" + wifiD + " " + lastActivity);
                return 1;
            }
        }
        return 2;
    }


    /**
     * Gives 0 when the score has reached the threshold and the reading is a vehicle (or a recorded
     * bicycle) with enough count. It gives 1 when the score is at or above the threshold without
     * that support, or between startMonitorSpeed and the threshold. Below startMonitorSpeed it
     * gives 2. With defaults, a score of 45 gives 1 and a score of 20 gives 2.
     */
    private int newBelief(float speed, int nextCount, DetectedActivityType type, boolean onBicycle) {
        if (speed >= driveConfig.speedThreshold) {
            if ((type == DetectedActivityType.IN_VEHICLE || (onBicycle && type == DetectedActivityType.ON_BICYCLE))
                    && nextCount >= driveConfig.minInVehicleCount) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (speed >= driveConfig.startMonitorSpeed) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Returns the detector to score 0, count 0 and belief 2. Recent locations, the last reading
     * and the trip history are kept.
     */
    synchronized void reset(String where, String why) {
        updateState(0.0f, 0, 2, "reset " + why, null, where);
    }

    /**
     * Clamps and stores the score, count and belief. Changes that stay in the idle state (score
     * under 10, count 0 and belief 2 before and after) log at verbose level so they stay out of
     * info logs.
     */
    private void updateState(float newSpeed, int nextCount, int newBelief, String why, UserActivity ua, String where) {
        if (newSpeed > driveConfig.speedThreshold) newSpeed = driveConfig.speedThreshold; // clamp
        if (nextCount > driveConfig.minInVehicleCount) nextCount = driveConfig.minInVehicleCount;

        boolean changed = false;
        float oldSpeed = lastSpeed;
        int oldCount = lastCount;
        int oldBelief = defaultBelief;
        if (oldSpeed != newSpeed) {
            changed = true;
            lastSpeed = newSpeed;
        }
        if (oldCount != nextCount) {
            lastCount = nextCount;
            changed = true;
        }
        if (oldBelief != newBelief) {
            defaultBelief = newBelief;
            changed = true;
        }

        String msg = why + " s:" + oldSpeed + "->" + newSpeed + " c:" + oldCount + "->" + nextCount + " b:" + oldBelief + "->" + newBelief
                + ((ua != null) ? " ua=" + ua : "");

        if (!changed) {
            CLog.d(where, msg);
        } else {
            if (oldSpeed < 10 && newSpeed < 10 && oldCount < 1 && nextCount < 1 && newBelief == 2 && oldBelief == 2) {
                CLog.v(where, msg);
            } else {
                CLog.i(where, msg);
            }
        }
    }

    /**
     * The BSSID, end time and stop reason must be set before isPhantom runs, because the
     * classification reads all three.
     */
    synchronized void stopTrip(PhoneOnlyTrip trip, PhoneOnlyStopReason reason) {
        trip.setWiFiBssid(connectionManager.getWiFiBssid());
        trip.endTime = Clock.now();
        trip.stopReason = reason;
        trip.phantom = isPhantom(trip);

        recentTrips.addLast(trip);
        // keep last 3
        if (recentTrips.size() > 3) {
            recentTrips.removeFirst();
        }
        CLog.i("PhoneOnlyStartDetector", "stopTrip " + trip);
    }

    /**
     * Records a GPS burst as a trip that is already phantom, so bursts count toward the three
     * phantoms shouldSuppress needs.
     */
    synchronized void addGpsBurst() {
        CLog.d("PhoneOnlyStartDetector", "addGpsBurst");
        PhoneOnlyTrip trip = new PhoneOnlyTrip(PhoneOnlyStartReason.GPS_BURST, null, null);
        trip.phantom = true;
        recentTrips.addLast(trip);
        if (recentTrips.size() > 3) {
            recentTrips.removeFirst();
        }
    }

    /**
     * Empty history logs at verbose level only, so repeated clears stay quiet.
     */
    synchronized void clearPhantomState(String why) {
        if (recentTrips.isEmpty()) {
            CLog.v("PhoneOnlyStartDetector", "clearPhantomState: " + why);
            return;
        }
        CLog.i("PhoneOnlyStartDetector", "clearPhantomState: " + why);
        recentTrips.clear();
    }

    /**
     * LOW_BATTERY stops and trips with a Bluetooth vehicle MAC are not phantoms. Past the minimum
     * length, a trip is phantom when it kept the same Wi-Fi with at most one GPS point, stayed
     * under stopSpeedLimit, or had GPS coverage below 0.1 points per second.
     */
    private boolean isPhantom(PhoneOnlyTrip trip) {
        CLog.v("PhoneOnlyStartDetector", "classify: usePhantomDetection=" + driveConfig.usePhantomDetection);

        if (trip.stopReason == PhoneOnlyStopReason.LOW_BATTERY) {
            return false;
        }

        // Integer seconds, and minGpsDurSec is 270 with the default 300000 ms.
        int durationSec = (int)((trip.endTime - trip.startTs) / 1000);
        final int minGpsDurSec = (int)(driveConfig.stopIfNoLocationMs / 1000) - 30;
        boolean isSameWifi = trip.bssidHash != null && trip.bssidHash.equals(trip.wifiBssid);
        // Points per second of trip. For example, 20 fixes over 300 seconds gives about 0.067,
        // which is below 0.1 and marks the trip phantom.
        float gpsCoverage = (float)trip.gpsCount /(float)durationSec;
        CLog.i("PhoneOnlyStartDetector", "phantomCheck" +
                " distance=" + trip.maxDistance + " gpsCoverage=" + gpsCoverage +
                " isSameWifi=" + isSameWifi + " duration=" + durationSec +
                " btAuto=" + trip.btVehicleMac);

        // A trip linked to a Bluetooth vehicle MAC is kept as a real trip whatever its GPS data
        // shows.
        if (trip.btVehicleMac != null) return false;

        // at most 1 gps point, and same wifi after the minimum duration
        if (trip.gpsCount <= 1 && isSameWifi && durationSec > minGpsDurSec) {
            CLog.i("PhoneOnlyStartDetector", "phantom: isSameWifi gpsCount=" + trip.gpsCount);
            return true;
        }

        // past the minimum duration
        if (durationSec > minGpsDurSec) {
            // max speed < configured speed for stop
            if (driveConfig.stopSpeedLimit > 0 && trip.maxSpeed < driveConfig.stopSpeedLimit) {
                CLog.i("PhoneOnlyStartDetector", "phantom: maxSpeed=" + trip.maxSpeed);
                return true;
            }
            // gps coverage < 10%
            if (gpsCoverage < 0.1f) {
                CLog.i("PhoneOnlyStartDetector", "phantom: gpsCoverage "+ gpsCoverage + "<" + 0.1f);
                return true;
            }
        } else {
            CLog.v("PhoneOnlyStartDetector", "gpsCoverage<0.1 or durationSec<" + minGpsDurSec);
        }

        return false;
    }
}
