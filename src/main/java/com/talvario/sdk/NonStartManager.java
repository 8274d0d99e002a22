/*
 * Decides whether trip recording may run by collecting every condition that currently blocks it. A
 * single instance gathers battery, standby, airplane-mode and fleet-schedule helpers once and
 * reads configuration and user state from CoreEnv on each call. Recording is allowed only when the
 * returned list is empty.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the 'shall we collect data?' (SWCD) yes/no decision
 */
public class NonStartManager {
    private final CoreEnv env;
    private final BatteryMonitor batteryMonitor;
    private final StandbyModeManager standbyModeManager;
    private final LocationUtils airplaneModeChecker;
    private final FleetScheduleManager fleetScheduleManager;
    private static NonStartManager instance;

    // prevent external instantiation
    NonStartManager(CoreEnv env) {
        this.env = env;
        batteryMonitor = BatteryMonitor.get(env.getContext());
        standbyModeManager = StandbyModeManager.get(env.getContext());
        airplaneModeChecker = LocationUtils.getInstance(env.getContext());
        fleetScheduleManager = FleetScheduleManager.get(env.getContext());
    }

    /**
     * The env passed on the first call is kept; later calls ignore their argument.
     */
    public synchronized static NonStartManager get(CoreEnv env) {
        if (instance == null) {
            instance = new NonStartManager(env);
        }
        return instance;
    }

    /**
     * Gets the reasons why trip recordings might not start. If no reasons are
     * blocking trips then an empty list will be returned.
     *
     * @return the reasons that block trips from starting recording.
     */
    public List<NonStartReasons> getNonStartReasons() {
        // Every check is independent and appends its own reason, so several reasons can be
        // returned at once in this fixed order, for example AIRPLANE_MODE followed by NOAUTH.
        Configuration config = env.getConfiguration();
        UserManager userManager = env.getUserManager();

        List<NonStartReasons> nonStartReasonsList = new ArrayList<>();

        if (airplaneModeChecker.isAirplaneModeOn()) {
            nonStartReasonsList.add(NonStartReasons.AIRPLANE_MODE);
        }

        if (!env.getConnectionManager().isValidCountry()) {
            nonStartReasonsList.add(NonStartReasons.INVALID_COUNTRY);
        }

        if (!userManager.isAfterStartRecordingDate()) {
            nonStartReasonsList.add(NonStartReasons.USER_BEFORE_START_RECORDING_DATE);
        }

        // A remaining-days value of 0 or less adds USER_AFTER_EXPIRED_DATE, so the last day of the
        // trial already blocks recording.
        if (userManager.getDaysRemainingInTrial() <= 0) {
            nonStartReasonsList.add(NonStartReasons.USER_AFTER_EXPIRED_DATE);
        }

        if (!config.isDriveDetectionAllowedByServer()) {
            nonStartReasonsList.add(NonStartReasons.REMOTE_DRIVE_DETECTOR_DISABLED);
        }

        if (!config.isDriveDetectionAllowedByClient()) {
            nonStartReasonsList.add(NonStartReasons.USER_DRIVE_DETECTION_DISABLED);
        }

        if (config.isFleetUser() && fleetScheduleManager.isOffDuty()) {
            nonStartReasonsList.add(NonStartReasons.FLEET_OFF_DUTY);
        }

        // Detector-specific checks: Bluetooth must be on for TAG, while PHONE_ONLY checks standby,
        // battery and power save; any other detector adds nothing here.
        switch (config.getActiveDriveDetector()) {
            case TAG:
                if (!TagUtils.isBtEnabled(env.getContext())) {
                    nonStartReasonsList.add(NonStartReasons.BT_DISABLED);
                }
                break;
            case PHONE_ONLY:
                if (standbyModeManager.isInStandby()) {
                    nonStartReasonsList.add(NonStartReasons.STANDBY_ENABLED);
                }
                if (!batteryMonitor.checkBatteryOk(true)) {
                    nonStartReasonsList.add(NonStartReasons.LOW_BATTERY);
                }
                if (BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                    nonStartReasonsList.add(NonStartReasons.POWER_SAVE);
                }
                break;
            default:
                break;
        }

        // The result is a nullable Boolean, and null is treated as not restricted.
        Boolean restricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
        if (restricted != null && restricted.booleanValue()) {
            nonStartReasonsList.add(NonStartReasons.BACKGROUND_RESTRICTED);
        }

        if (!userManager.isAuthenticated()){
            nonStartReasonsList.add(NonStartReasons.NOAUTH);
        }

        return nonStartReasonsList;
    }

    /**
     * Returns whether or not Trips are enabled.
     *
     * @return true if recording is enabled, otherwise false.
     */
    public boolean isTripRecordingEnabled() {
        // simple: SWCD iff non-start reason list is empty:
        return getNonStartReasons().isEmpty();
    }
}
