/*
 * Holds the state of one phone-only trip. That state is a start time, a rolling 5-minute queue of
 * accepted GPS fixes, a 2-minute queue of user-activity samples, the running max speed and max
 * distance from the first fix, and WiFi and Bluetooth identifiers. The trip is ongoing until
 * stopReason is set, and every add method ignores input after that. Both queues are trimmed
 * against the newest item's ts rather than the clock, so an idle trip keeps its last samples.
 * PhoneOnlyStopDetector feeds the trip and reads isStationary, isSameBtVehicle, maxSpeed and the
 * queues.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.Tuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

class PhoneOnlyTrip {
    final long startTs;
    long endTime;

    long lastDrivingTs;

    /**
     * Counts every accepted fix since the start, including fixes already trimmed from
     * gpsLocations.
     */
    int gpsCount;

    // use removefirst to remove elements and addlast to add elements, makes it a queue
    transient final Deque<Location> gpsLocations = new ArrayDeque<>();

    /**
     * The first accepted fix. maxDistance is measured from it.
     */
    private transient Location gpsStartPosition;
    transient Location gpsEndPosition;

    final PhoneOnlyStartReason startReason;
    /**
     * Null while the trip is ongoing. isOngoing depends on this field alone.
     */
    PhoneOnlyStopReason stopReason;

    float maxSpeed = 0f;
    float maxDistance = 0f;

    boolean phantom;

    /**
     * Stays null until setWiFiBssid is called, so hasWiFiEnv is false until then. The
     * constructor's bssid goes only into bssidHash.
     */
    String wifiBssid = null;
    final String bssidHash;
    String btVehicleMac = null;

    final transient Deque<UserActivity> userActivities = new ArrayDeque<>();

    private int stationaryWarnCount = 0;

    PhoneOnlyTrip(PhoneOnlyStartReason startReason, String wifiBssid, String bluetoothVehicle) {
        this.startTs = Clock.now();
        this.startReason = startReason;
        bssidHash = wifiBssid != null ? StringUtils.getShortenedString(StringUtils.hash(wifiBssid)) : null;
        this.btVehicleMac = bluetoothVehicle;
    }

    void addLocation(Location l) {
        if (!isOngoing()) {
            return;
        }

        if (l == null) {
            return;
        }

        // Fixes with acc above 100 are dropped before they are counted. An acc of exactly 100 is
        // kept.
        if (l.acc > 100f) {
            return;
        }

        gpsCount++;

        if (gpsStartPosition == null) {
            gpsStartPosition = l;
        } else {
            // update maxDistance
            float distance = gpsStartPosition.distanceTo(l);
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        gpsEndPosition = l;
        float speed = l.sp;
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }

        gpsLocations.add(l);

        // Drops fixes more than 5 minutes older than the fix just added. Example: a new ts of
        // 600000 gives thr 300000, so a fix at 299999 goes and one at 300000 stays. An
        // out-of-order older fix lowers thr, is still appended last, and removes nothing.
        long thr = l.ts - TimeUnit.MINUTES.toMillis(5);
        while (!gpsLocations.isEmpty() && gpsLocations.getFirst().ts < thr) {
            gpsLocations.removeFirst();
        }
    }

    boolean hasWiFiEnv() {
        boolean ret = wifiBssid != null;
        CLog.v("PhoneOnlyTrip", "hasWiFiEnv: " + ret);
        return ret;
    }

    /**
     * The first non-null vehicle wins, and later values never replace it.
     */
    void setBtVehicle(String btVehicle) {
        if (btVehicle != null && btVehicleMac == null) {
            CLog.i("PhoneOnlyTrip", "Setting btVehicle " + btVehicle);
            btVehicleMac = btVehicle;
        }
    }

    void setWiFiBssid(String bssid) {
        if (bssid != null) {
            this.wifiBssid = StringUtils.getShortenedString(StringUtils.hash(bssid));
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: connected " + this.wifiBssid);
        } else {
            this.wifiBssid = null;
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: not connected");
        }
    }

    @Override
    public String toString() {
        return "PhoneOnlyTrip{" +
                "startTime=" + startTs +
                ", endTime=" + endTime +
                ", lastUserActivityDetectedDrivingAtTs=" + lastDrivingTs +
                ", gpsCount=" + gpsCount +
                ", gpsStartPosition=" + gpsStartPosition +
                ", gpsEndPosition=" + gpsEndPosition +
                ", startReason=" + startReason +
                ", stopReason=" + stopReason +
                ", maxSpeed=" + maxSpeed +
                ", phantom=" + phantom +
                ", bssid=" + wifiBssid +
                ", gps=" + (gpsLocations == null ? "null" : gpsLocations.size()) +
                ", btAutoMac=" + btVehicleMac +
                '}';
    }

    boolean isSameWiFiBssid(String bssid) {
        if (wifiBssid == null) {
            // no BSSID, just return false
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "no prior info");
            return false;
        }

        // Compares hashed forms, because wifiBssid stores the shortened hash rather than the raw
        // BSSID.
        String hash = StringUtils.getShortenedString(StringUtils.hash(bssid));
        if (wifiBssid.equals(hash)) { // same as what we saved
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "still connected to " + wifiBssid);
            return true;
        } else {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "not connected to " + wifiBssid);
            return false;
        }
    }


    boolean isOngoing() {
        return stopReason == null;
    }

    // expire based on the timestamp of the latest item
    void addUserActivity(UserActivity a) {
        if (!isOngoing()) {
            return;
        }
        // Same trimming as for GPS, but with a 2-minute window measured from the new sample's ts.
        long twoMinsAgo = a.ts - TimeUnit.MINUTES.toMillis(2);
        while (!userActivities.isEmpty() && userActivities.getFirst().ts < twoMinsAgo) {
            userActivities.removeFirst();
        }

        // when user activities arrive less than 9.5 seconds apart, only keep the latest one
        Tuple last = userActivities.peekLast();
        // Example: a last sample at 10000 and a new one at 18000 are 8000 ms apart, so the new one
        // replaces the last. A new one at 20000 is kept alongside it. A steady 5 s stream
        // therefore keeps only its newest sample.
        if (last != null && (a.ts - last.ts) < 9500) {
            userActivities.removeLast();
        }

        userActivities.addLast(a);
    }

    /**
     * A stopped trip counts as stationary. Otherwise it needs at least 2 fixes and a duration of
     * at least recentGpsWindowMs. It walks from newest to oldest: every fix must lie within
     * recentDistanceThreshold of the newest and have sp no higher than 5.36. The walk ends after
     * checking the first fix that is more than the window older than the newest.
     */
    boolean isStationary(DriveDetectorConfig config) {
        if (!isOngoing()) {
            return true;
        }

        CLog.v("PhoneOnlyTrip", "gpsSize "+gpsLocations.size());
        if (gpsLocations.size() <= 1) {
            return false;
        }

        long min = config.recentGpsWindowMs;
        CLog.v("PhoneOnlyTrip", "age " + getDuration() + " min=" + min);
        if (getDuration() < min) {
            return false;
        }

        Location latest = gpsLocations.getLast();

        double maxD = 0;
        Iterator<Location> iterator = gpsLocations.descendingIterator();
        while (iterator.hasNext()) {
            Location l = iterator.next();

            // measure 1: radius
            double d = l.distanceTo(latest);
            if (d > config.recentDistanceThreshold) {
                CLog.d("PhoneOnlyTrip", "isStationary: "+d+" > "+config.recentDistanceThreshold);
                return false;
            }
            if (d > maxD) { maxD = d; }

            // measure 2: speed
            if (l.sp > 5.36f) {
                String msg = "isStationary: SP " + l.sp + " > "+ 5.36f;
                stationaryWarnCount++;
                // The counter persists across calls, so only every fifth speed rejection is logged
                // at info level.
                if (stationaryWarnCount == 5) {
                    // log at info level every fifth time
                    CLog.i("PhoneOnlyTrip", msg);
                    stationaryWarnCount = 0;
                } else {
                    CLog.d("PhoneOnlyTrip", msg);
                }
                return false;
            }

            long age = latest.ts - l.ts;
            if (age > min) {
                break;
            }
        }
        CLog.i("PhoneOnlyTrip", "isStationary: maxD="+maxD);
        return true;
    }

    private long getDuration() {
        return Clock.now() - startTs;
    }

    boolean isSameBtVehicle(String btVehicle) {
        return btVehicle != null && btVehicleMac != null && btVehicleMac.equals(btVehicle);
    }
}
