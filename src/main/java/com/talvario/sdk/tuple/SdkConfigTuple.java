/*
 * Immutable snapshot of runtime conditions: Play services version and status, foreground and
 * importance state, two receive timestamps, battery, power and standby state, location and
 * activity permissions, and four flags. All fields are package-private and are set once by the
 * constructor. The only output is toString, which lists every field in constructor order.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;

public class SdkConfigTuple extends Tuple {
    private static final String TAG = "SdkConfigTuple";

    /**
     * The constructor stores every value without validation, so null strings and enums are kept
     * and print as null.
     */
    final int googlePlayServicesVersion;
    final String googlePlayStatus;
    final boolean svcRunning;
    final boolean deviceStill;

    final boolean fgPref;
    final AppImportance appImportance;
    final boolean inFg;

    /**
     * Stored exactly as passed; no clock coercion is applied here, unlike the fix time in
     * Location.
     */
    final long uaReceivedTs;
    final long locReceivedTs;

    final boolean phoneLowBattery;
    /**
     * The boxed Boolean fields accept null, which toString prints as null, so an unset value reads
     * differently from false.
     */
    final Boolean ignBatteryOpt;

    final Boolean doze;

    /**
     * A free-form String rather than an enum; toString wraps it in single quotes, so null shows as
     * 'null'.
     */
    final String appStandbyBucket;
    final Boolean appInactive;

    final Boolean bgRestricted;

    final Boolean powerSave;

    /**
     * Both location permission states share one enum type. activityRecognitionPermission next to
     * them is a primitive boolean and cannot be null.
     */
    final Device.LocationPermissionState netloc;
    final Device.LocationPermissionState gps;
    final boolean activityRecognitionPermission;



    /**
     * Like the other boxed flags, each of these keeps null when the caller passes null.
     */
    final Boolean autoRevokeWhitelisted;

    final Boolean geminiEnablePersonalTimeVideoOutward;
    final Boolean geminiEnableRiderIncidentAutorespond;
    final Boolean geminiEnableNotificationForIncidents;
    final Boolean geminiEnablePersonalTimeVideoInward;

    /**
     * Twenty-four positional parameters, many of the same type (boolean, Boolean, long). Swapping
     * two neighbours still compiles, so callers must follow this exact order. The order also
     * differs from the field declarations: svcRunning and deviceStill come after locReceivedTs
     * here.
     */
    public SdkConfigTuple(int googlePlayServicesVersion,
                          String googlePlayStatus,
                          boolean fgPref,
                          AppImportance appImportance,
                          boolean inFg,
                          long uaReceivedTs,
                          long locReceivedTs,
                          boolean svcRunning,
                          boolean deviceStill,
                          boolean phoneLowBattery,
                          Boolean ignBatteryOpt,
                          Boolean doze,
                          String appStandbyBucket,
                          Boolean appInactive,
                          Boolean bgRestricted,
                          Boolean powerSave,
                          Device.LocationPermissionState netloc,
                          Device.LocationPermissionState gps,
                          boolean activityRecognitionPermission,
                          Boolean autoRevokeWhitelisted,
                          Boolean geminiEnablePersonalTimeVideoOutward,
                          Boolean geminiEnableRiderIncidentAutorespond,
                          Boolean geminiEnableNotificationForIncidents,
                          Boolean geminiEnablePersonalTimeVideoInward) {
        this.googlePlayServicesVersion = googlePlayServicesVersion;
        this.googlePlayStatus = googlePlayStatus;
        this.fgPref = fgPref;
        this.appImportance = appImportance;
        this.inFg = inFg;
        this.uaReceivedTs = uaReceivedTs;
        this.locReceivedTs = locReceivedTs;
        this.svcRunning = svcRunning;
        this.deviceStill = deviceStill;
        this.phoneLowBattery = phoneLowBattery;
        this.ignBatteryOpt = ignBatteryOpt;
        this.doze = doze;
        this.appStandbyBucket = appStandbyBucket;
        this.appInactive = appInactive;
        this.bgRestricted = bgRestricted;
        this.powerSave = powerSave;
        this.netloc = netloc;
        this.gps = gps;
        this.activityRecognitionPermission = activityRecognitionPermission;
        this.autoRevokeWhitelisted = autoRevokeWhitelisted;
        this.geminiEnablePersonalTimeVideoOutward = geminiEnablePersonalTimeVideoOutward;
        this.geminiEnableRiderIncidentAutorespond = geminiEnableRiderIncidentAutorespond;
        this.geminiEnableNotificationForIncidents = geminiEnableNotificationForIncidents;
        this.geminiEnablePersonalTimeVideoInward = geminiEnablePersonalTimeVideoInward;
    }

    @Override
    public String toString() {
        // Follows constructor order, not field declaration order. String fields are single-quoted
        // and all others print bare.
        return "[" +
                "googlePlayServicesVersion=" + googlePlayServicesVersion +
                ", googlePlayStatus='" + googlePlayStatus + '\'' +
                ", fgPref=" + fgPref +
                ", appImportance=" + appImportance +
                ", inFg=" + inFg +
                ", uaReceivedTs=" + uaReceivedTs +
                ", locReceivedTs=" + locReceivedTs +
                ", svcRunning=" + svcRunning +
                ", deviceStill=" + deviceStill +
                ", phoneLowBattery=" + phoneLowBattery +
                ", ignBatteryOpt=" + ignBatteryOpt +
                ", doze=" + doze +
                ", appStandbyBucket='" + appStandbyBucket + '\'' +
                ", appInactive=" + appInactive +
                ", bgRestricted=" + bgRestricted +
                ", powerSave=" + powerSave +
                ", netloc=" + netloc +
                ", gps=" + gps +
                ", activityRecognitionPermission=" + activityRecognitionPermission +
                ", autoRevokeWhitelisted=" + autoRevokeWhitelisted +
                ", geminiEnablePersonalTimeVideoOutward=" + geminiEnablePersonalTimeVideoOutward +
                ", geminiEnableRiderIncidentAutorespond=" + geminiEnableRiderIncidentAutorespond +
                ", geminiEnableNotificationForIncidents=" + geminiEnableNotificationForIncidents +
                ", geminiEnablePersonalTimeVideoInward=" + geminiEnablePersonalTimeVideoInward +
                ']';
    }
}
