/*
 * Gathers a snapshot of device and SDK state into an SdkConfigTuple: Play Services status, app
 * importance, location and activity permissions, battery and standby restrictions, stored
 * background-trip timestamps and feature flags. logConfig writes the result to the log. The first
 * getInstance call creates the single instance and fixes its CoreEnv, BatteryMonitor and
 * StillnessDetector. buildConfigTuple reads everything else fresh on each call, so the tuple
 * reflects the moment it is built.
 */
package com.talvario.sdk;

import android.content.pm.PackageManager;
import android.os.Build;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.SdkConfigTuple;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

class ConfigTupleManager {
    private static ConfigTupleManager instance;

    private final CoreEnv coreEnv;

    private final BatteryMonitor batteryMonitor;
    private final StillnessDetector stillnessDetector;

    private ConfigTupleManager(CoreEnv coreEnv,
                               BatteryMonitor batteryMonitor,
                               StillnessDetector stillnessDetector) {
        this.coreEnv = coreEnv;
        this.batteryMonitor = batteryMonitor;
        this.stillnessDetector = stillnessDetector;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The CoreEnv passed on
     * later calls is ignored, and the battery and stillness helpers come from the first env's
     * context.
     */
    public static synchronized ConfigTupleManager getInstance(CoreEnv coreEnv) {
        if (instance == null) {
            instance = new ConfigTupleManager(coreEnv,
                    BatteryMonitor.get(coreEnv.getContext()),
                    StillnessDetector.get(coreEnv.getContext()));
        }
        return instance;
    }

    /**
     * Reads the stored BG_TRIP_UA_RECEIVED_MILLIS value, or 0 when the key has never been written.
     */
    private long getBgTripUaReceivedMillis() {
        return coreEnv.getSp().getLong("BG_TRIP_UA_RECEIVED_MILLIS", 0L);
    }

    SdkConfigTuple buildConfigTuple() {
        String googleApiStatusString;
        // The status string is the Play Services error string for any result code, success
        // included. Only a non-success code also records a GOOGLE_PLAY_SERVICES_UNAVAILABLE device
        // event and logs a warning. If the availability check throws IllegalStateException, that
        // event's name becomes the status string.
        try {
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int gApiStatus = gApi.isGooglePlayServicesAvailable(coreEnv.getContext());
            if (gApiStatus != ConnectionResult.SUCCESS) {
                coreEnv.getEventsManager().record(DeviceEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE);
                CLog.w("ConfigTupleManager", "Google Play Services Error: " + gApi.getErrorString(gApiStatus));
            }
            googleApiStatusString = gApi.getErrorString(gApiStatus);
        } catch (IllegalStateException e) {
            googleApiStatusString = DeviceEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE.toString();
        }
        final AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
        final boolean appForeground = appImportance == AppImportance.FOREGROUND || appImportance == AppImportance.FOREGROUND_SERVICE;
        final Device.LocationPermissionState manifestNetLocPermissionState = PermissionUtils.getNetLocPermissionState(coreEnv.getContext());
        // A disabled system location provider overrides the app's permission state. For example, a
        // granted network-location permission is still reported as SYSTEM_DISABLED while the
        // network provider is off. The GPS state below follows the same rule.
        final Device.LocationPermissionState netLocPermissionState = (!PermissionUtils.isNetLocEnabled(coreEnv.getContext()))
                ? Device.LocationPermissionState.SYSTEM_DISABLED
                : manifestNetLocPermissionState;
        final Device.LocationPermissionState manifestGpsPermissionState = PermissionUtils.getGpsPermissionState(coreEnv.getContext());
        final Device.LocationPermissionState gpsPermissionState = (!PermissionUtils.isGpsEnabled(coreEnv.getContext()))
                ? Device.LocationPermissionState.SYSTEM_DISABLED
                : manifestGpsPermissionState;

        // Boxed so it can be null. isAutoRevokeWhitelisted exists only from API level 30 (R), so
        // null marks older devices where the value is unknown.
        final Boolean isAutoRevokeWhitelisted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = coreEnv.getContext().getPackageManager();
            isAutoRevokeWhitelisted = pm.isAutoRevokeWhitelisted();
        } else {
            isAutoRevokeWhitelisted = null;
        }

        // Each flag is tri-state: null when the preference key is absent, otherwise the stored
        // boolean. This keeps an unset flag distinct from an explicit false.
        final Boolean enablePersonalTimeVideoOutward = (coreEnv.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD") ? coreEnv.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD", false) : null);
        final Boolean enableRiderIncidentAutorespond = (coreEnv.getSp().contains("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND") ? coreEnv.getSp().getBoolean("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND", false) : null);
        final Boolean enableNotificationForIncidents = (coreEnv.getSp().contains("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS") ? coreEnv.getSp().getBoolean("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS", false) : null);
        final Boolean enablePersonalTimeVideoInward = (coreEnv.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD") ? coreEnv.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD", false) : null);
        // Argument order must match the SdkConfigTuple constructor. The battery argument is
        // inverted, so it is true when checkBatteryOk(false) reports the battery is not OK.
        return new SdkConfigTuple(
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE,
                googleApiStatusString, // Google Api error string
                coreEnv.getConfiguration().isUserPreferenceServiceForeground(),
                appImportance,
                appForeground,
                getBgTripUaReceivedMillis(),
                getBgTripLocationReceivedMillis(),
                CmtService.isRunning(),
                stillnessDetector.isStill(),
                !batteryMonitor.checkBatteryOk(false),
                BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(coreEnv.getContext()),
                BatteryOptimizationUtils.getIsDozeMode(coreEnv.getContext()),
                BatteryOptimizationUtils.getAppStandbyBucket(coreEnv.getContext()),
                BatteryOptimizationUtils.isAppInactive(coreEnv.getContext()),
                BatteryOptimizationUtils.isBackgroundRestricted(coreEnv.getContext()),
                BatteryOptimizationUtils.getIsPowerSaveMode(coreEnv.getContext()),
                netLocPermissionState, // permission state
                gpsPermissionState, // permission state
                PermissionUtils.hasUserActivityPermissions(coreEnv.getContext()),
                isAutoRevokeWhitelisted,
                enablePersonalTimeVideoOutward, enableRiderIncidentAutorespond, enableNotificationForIncidents, enablePersonalTimeVideoInward);
    }

    /**
     * Same pattern as getBgTripUaReceivedMillis, for the location timestamp; 0 means nothing is
     * stored.
     */
    private long getBgTripLocationReceivedMillis() {
        return coreEnv.getSp().getLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0L);
    }

    /**
     * Initialises the logger with the app context before building, because buildConfigTuple may
     * itself log a warning. It then logs the tuple's string form under the caller's tag.
     */
    void logConfig(String tag) {
        CLog.init(coreEnv.getContext());
        SdkConfigTuple tuple = buildConfigTuple();
        CLog.i(tag, tuple.toString());
    }
}
