/*
 * Holds device and notification settings captured into final fields when the object is built. Most
 * values come from the caller, but the constructor also records uptime from the system clock and
 * the language from StringUtils, while the OS name and device model are set by field initializers.
 * toString lists every field except hasGyro and useNotificationsForBadges.
 */
package com.talvario.sdk.types;

import android.os.Build;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.tuple.SdkConfigTuple;
import com.talvario.sdk.util.StringUtils;

import java.util.List;

public class DeviceSettingsRequest {


    final String deviceOs = "ANDROID";
    final String pushToken;
    /**
     * Build.MODEL is read when each instance is created, giving the hardware model name.
     */
    final String deviceNickname = Build.MODEL;

    final boolean useNotificationsForInvites;
    final boolean useNotificationsForFriendMessages;
    final boolean uploadWifiOnly;
    final boolean useNotificationsForNewResults;
    final String locale;
    final boolean hasGyro;
    /**
     * Milliseconds since boot, including deep sleep, as measured by SystemClock.elapsedRealtime at
     * construction.
     */
    final long uptime;
    final String bundleId;
    final int waitingTripsCount;
    final int waitingLogsCount;
    final boolean useNotificationsForBadges;
    final DeviceTuple device;
    /**
     * The lists are stored as given, not copied, so later changes made by the caller show up in
     * this request.
     */
    final List<NonStartReasons> nonStartReasons;
    final Device.LocationPermissionState locationPermissionState;
    final SdkConfigTuple extraInfo;
    final NotificationPermissionState pushNotificationPermissionState;
    final List<DeviceEventTuple> deviceEvents;

    /**
     * Argument order differs from field order: the new-results flag comes second and the badges
     * flag fifth, so positional calls must follow this signature. waitingLogCount fills
     * waitingLogsCount, deviceTuple fills device and sdkConfigTuple fills extraInfo.
     */
    public DeviceSettingsRequest(String pushToken, boolean useNotificationsForNewResults, boolean useNotificationsForInvites, boolean useNotificationsForFriendMessages,
                                 boolean useNotificationsForBadges, NotificationPermissionState pushNotificationPermissionState, boolean uploadWifiOnly, boolean hasGyro, String bundleId,
                                 int waitingTripsCount, int waitingLogCount, DeviceTuple deviceTuple, List<NonStartReasons> nonStartReasons, Device.LocationPermissionState locationPermissionState,
                                 SdkConfigTuple sdkConfigTuple, List<DeviceEventTuple> deviceEventTuples) {
        this.uptime = SystemClock.elapsedRealtime();
        this.pushToken = pushToken;
        this.useNotificationsForInvites = useNotificationsForInvites;
        this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
        this.useNotificationsForNewResults = useNotificationsForNewResults;
        this.useNotificationsForBadges = useNotificationsForBadges;
        this.pushNotificationPermissionState = pushNotificationPermissionState;
        this.uploadWifiOnly = uploadWifiOnly;
        // Locale is not a parameter; it is taken from StringUtils.getLanguage each time a request
        // is built.
        this.locale = StringUtils.getLanguage();
        this.hasGyro = hasGyro;
        this.bundleId = bundleId;
        this.waitingTripsCount = waitingTripsCount;
        this.waitingLogsCount = waitingLogCount;
        this.device = deviceTuple;
        this.nonStartReasons = nonStartReasons;
        this.locationPermissionState = locationPermissionState;
        this.extraInfo = sdkConfigTuple;
        this.deviceEvents = deviceEventTuples;
    }

    @Override
    public String toString() {
        return "DeviceSettingsRequest [" +
                "deviceOs=" + deviceOs +
                ", pushToken=" + pushToken +
                ", deviceNickname=" + deviceNickname +
                ", useNotificationsForInvites=" + useNotificationsForInvites +
                ", useNotificationsForFriendMessages=" + useNotificationsForFriendMessages +
                ", uploadWifiOnly=" + uploadWifiOnly +
                ", useNotificationsForNewResults=" + useNotificationsForNewResults +
                ", locale=" + locale +
                ", bundleId=" + bundleId +
                ", uptime=" + uptime +
                ", waitingTripsCount=" + waitingTripsCount +
                ", waitingLogsCount=" + waitingLogsCount +
                ", device=" + device +
                ", nonStartReasons=" + nonStartReasons +
                ", locationPermissionState=" + locationPermissionState +
                ", extraInfo=" + extraInfo +
                ", deviceEvents=" + deviceEvents +
                ", pushNotificationPermissionState=" + pushNotificationPermissionState +
                "]";
    }

}
