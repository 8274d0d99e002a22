/*
 * Holds the drive-detection tuning values and builds one shared instance the first time it is
 * needed, with each value taken from shared preferences and a fallback default.
 * PhoneOnlyStartDetector reads its score thresholds, confidence offset, in-vehicle count,
 * phantom-trip limits and Wi-Fi settings. Later preference edits do not reach the cached object,
 * because nothing in the shown code rebuilds it.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

class DriveDetectorConfig {
    /**
     * Upper bound of the detector's running in-vehicle score. updateState clamps the score to it,
     * newBelief needs the score to reach it before returning 0, and detectDriveStartOnGeoexit
     * compares confidence against it minus 10, which is 50 with the default 60.
     */
    final float speedThreshold;
    /**
     * Subtracted from each activity's vehicle confidence before that confidence is added to the
     * score, so low confidences pull the score down. With the default 30, a confidence of 75 adds
     * 45 and a confidence of 10 subtracts 20.
     */
    final float confidenceOffset;
    /**
     * Count the detector must reach for belief 0 on an activity update, and the slow-speed path in
     * decideFromSpeeds checks it too. updateState also caps the count at this value, so with the
     * default 1 the count only moves between 0 and 1.
     */
    final int minInVehicleCount;
    /**
     * Score at or above which the detector returns 1 instead of 2 while the score is still under
     * speedThreshold. The default 30 means one activity with confidence 60 or more moves the
     * belief from 2 to 1.
     */
    final float startMonitorSpeed;
    final float endSpeedThreshold;
    final float endBuffer;
    final float stillUpperWeight;
    final float stillZ;
    final float stillLowerWeight;
    final float onFootWeight;
    final float onBicycleWeight;
    final float tiltingWeight;
    final float unknownWeight;
    final float trafficSpeedThreshold;
    final int trafficRampThreshold;
    final float trafficGpsSpeedThreshold;
    final int trafficNonzeroCount;
    final long recentGpsWindowMs;

    /**
     * Phantom classification turns this into a minimum trip length in seconds as value / 1000 -
     * 30, so the default 300000 gives 270 seconds.
     */
    final long stopIfNoLocationMs;
    final float recentDistanceThreshold;

    /**
     * A trip that lasts past the minimum length and whose maxSpeed stays below this value is
     * classed as phantom. A value of zero or less turns that test off.
     */
    final float stopSpeedLimit;
    /**
     * When false, shouldSuppress returns no PHANTOM reason, although addGpsBurst and stopTrip
     * still record trips.
     */
    final boolean usePhantomDetection;
    /**
     * When true and the last trip recorded a Wi-Fi environment, shouldSuppress decides by the
     * BSSID and skips the phantom rule.
     */
    final boolean suppressOnUnchangedWifi;
    /**
     * Distance that the Wi-Fi distance passed to detectDriveStartOnGeoexit must exceed for a still
     * or tilting reading to count as a drive. A negative value turns that check off.
     */
    final float wifiLossDistance;

    DriveDetectorConfig(float speedThreshold,
                        float confidenceOffset,
                        int minInVehicleCount,
                        float startMonitorSpeed,
                        int startMonitorTimeout,
                        int startMonitorGpsIntersampleTime,
                        long startMonitorGpsCheckDuration,
                        float startMonitorGpsSpdThreshold,
                        int startMonitorGpsNonzeroThreshold,
                        float endSpeedThreshold,
                        float endBuffer,
                        float stillUpperWeight,
                        float stillZ,
                        float stillLowerWeight,
                        float onFootWeight,
                        float onBicycleWeight,
                        float tiltingWeight,
                        float unknownWeight,
                        float trafficSpeedThreshold,
                        int trafficRampThreshold,
                        int trafficGpsIntersampleTime,
                        long trafficGpsCheckDuration,
                        float trafficGpsSpdThreshold,
                        int trafficGpsNonzeroThreshold,
                        long recentGpsWindowMs,
                        long periodicCheckMs,
                        long assumeStillAfterMs,
                        long stopIfNoLocationMs,
                        long inDriveActivityCheckMs,
                        int recentDistanceThreshold,
                        int netlocOverrideDelaySec,
                        boolean useNetlocOverride,
                        boolean distanceWifiTripStartSuppression,
                        float stopSpeedLimit,
                        float minDistanceFromPhantom,
                        long minTimeSincePhantomBrief,
                        boolean usePhantomDetection,
                        boolean allowMockPhantoms,
                        boolean suppressOnUnchangedWifi,
                        float ignoreWalkSpeed,
                        float wifiLossDistance) {
        this.speedThreshold = speedThreshold;
        this.confidenceOffset = confidenceOffset;
        this.minInVehicleCount = minInVehicleCount;
        this.startMonitorSpeed = startMonitorSpeed;
        this.endSpeedThreshold = endSpeedThreshold;
        this.endBuffer = endBuffer;
        this.stillUpperWeight = stillUpperWeight;
        this.stillZ = stillZ;
        this.stillLowerWeight = stillLowerWeight;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.trafficSpeedThreshold = trafficSpeedThreshold;
        this.trafficRampThreshold = trafficRampThreshold;
        // The two traffic GPS fields take the arguments named trafficGpsSpdThreshold and
        // trafficGpsNonzeroThreshold.
        this.trafficGpsSpeedThreshold = trafficGpsSpdThreshold;
        this.trafficNonzeroCount = trafficGpsNonzeroThreshold;
        this.recentGpsWindowMs = recentGpsWindowMs;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        // The int distance argument is widened to float here.
        this.recentDistanceThreshold = recentDistanceThreshold;
        this.stopSpeedLimit = stopSpeedLimit;
        this.usePhantomDetection = usePhantomDetection;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.wifiLossDistance = wifiLossDistance;
    }

    /**
     * Built on the first load call and returned unchanged by every later call.
     */
    private static DriveDetectorConfig instance;

    /**
     * Synchronized so that concurrent first calls build one instance rather than two.
     */
    static synchronized DriveDetectorConfig load(Context context) {
        if (instance == null) {
            SharedPreferences sp = Sp.get(context);
            // Arguments go in constructor parameter order, and many neighbouring parameters share
            // a type. Moving one line would therefore bind a value to the wrong parameter without
            // a compile error. Each numeric call passes a fallback value, the preference key and a
            // string default.
            instance = new DriveDetectorConfig(
                    Sp.getPreferenceAsFloat(sp,  60.0f, "drive_detector_s_thr_s", "60"),
                    Sp.getPreferenceAsFloat(sp,  30.0f, "drive_detector_b_s", "30"),
                    Sp.getPreferenceAsPositiveInteger(sp, 1, "drive_detector_c_min_in_vehicle", "1"),
                    Sp.getPreferenceAsFloat(sp,  30.0f, "drive_detector_startmonitor_s_thr", "30"),
                    Sp.getPreferenceAsPositiveInteger(sp, 120*1000, "drive_detector_startmonitor_timeout_key", "120000"),
                    Sp.getPreferenceAsPositiveInteger(sp, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000"),
                    Sp.getPreferenceAsLong(sp, 30*1000L, "drive_detector_startmonitor_gps_checkdur", "60000"),
                    Sp.getPreferenceAsFloat(sp, 3f, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
                    Sp.getPreferenceAsFloat(sp,  150.0f,"drive_detector_s_thr_e", "150"),
                    Sp.getPreferenceAsFloat(sp,  90.0f, "drive_detector_b_e", "90"),
                    Sp.getPreferenceAsFloat(sp,   0.5f, "drive_detector_w_still_u", "0.5"),
                    Sp.getPreferenceAsFloat(sp,  90f,   "drive_detector_z_still", "90"),
                    Sp.getPreferenceAsFloat(sp,  -0.1f, "drive_detector_w_still_d", "-0.1"),
                    Sp.getPreferenceAsFloat(sp,   0.8f, "drive_detector_w_on_foot", "0.8"),
                    Sp.getPreferenceAsFloat(sp,   0.2f, "drive_detector_w_on_bicycle", "0.2"),
                    Sp.getPreferenceAsFloat(sp,   0.1f, "drive_detector_w_tilting", "0.1"),
                    Sp.getPreferenceAsFloat(sp,   0.2f, "drive_detector_w_unknown", "0.2"),
                    Sp.getPreferenceAsFloat(sp, 50f, "drive_detector_trafficmonitor_s_thr", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 65*1000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
                    Sp.getPreferenceAsPositiveInteger(sp, 2000, "drive_detector_trafficmonitor_gps_intersample_time", "2000"),
                    Sp.getPreferenceAsLong(sp, 20*1000l, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
                    Sp.getPreferenceAsFloat(sp, 2f, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3"),
                    Sp.getPreferenceAsLong(sp, 5*60*1000l, "drive_detector_recent_gps_window_ms", "300000"), // 5 min
                    Sp.getPreferenceAsLong(sp, 5*60*1000l, "drive_detector_periodic_check_ms", "300000"), // 5 mins
                    Sp.getPreferenceAsLong(sp, 5*60*1000 - 1000l, "drive_detector_assume_still_after_ms", "299000"), // 5 mins -1 sec
                    Sp.getPreferenceAsLong(sp, 5*60*1000l, "drive_detector_stop_if_no_location_ms_key", "300000"), // 5 min
                    Sp.getPreferenceAsLong(sp, 3*60*1000L, "drive_detector_in_drive_activity_check_ms_key", "180000"), // 3 min
                    Sp.getPreferenceAsPositiveInteger(sp, 50, "drive_detector_stop_if_recent_distance_less_than_x_meters", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 2*60, "netloc_override_delay_sec", "120"), // 2 min
                    Sp.getBooleanPreference(sp, "use_netloc_override", AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),
                    Sp.getBooleanPreference(sp, "distance_wifi_trip_start_suppression", AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                    Sp.getPreferenceAsFloat(sp, 1f, "drive_detector_stop_if_speed_less_than", "1"),
                    Sp.getPreferenceAsFloat(sp,  100f, "drive_detector_min_distance_from_phantom", "100"),
                    Sp.getPreferenceAsLong(sp, 30*60*1000L, "drive_detector_min_time_since_phantom", "1800000"), // 30mins
                    Sp.getBooleanPreference(sp, "drive_detector_use_phantom_detection", AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                    Sp.getBooleanPreference(sp, "drive_detector_allow_mock_phantoms", AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                    Sp.getBooleanPreference(sp, "drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT),
                    Sp.getPreferenceAsFloat(sp, 11f, "drive_detector_ignore_walk_speed", "11"),
                    Sp.getPreferenceAsFloat(sp, 250f, "drive_detector_wifi_loss_distance", "250")
            );
        }
        return instance;
    }
}
