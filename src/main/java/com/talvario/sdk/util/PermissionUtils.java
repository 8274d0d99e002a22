package com.talvario.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.types.Device;

import java.util.List;

/**
 * Utility class with methods useful for establishing capabilities by way of checking permissions
 */
public final class PermissionUtils {

    // Lowest API level at which the coarse and fine location permissions can be requested.
    private static final int minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Permission name checked in place of ACTIVITY_RECOGNITION on releases before Q, as
     * hasUserActivityPermissions shows.
     */
    public static String LEGACY_ACTIVITY_RECOGNITION_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * Check if GPS is enabled and all necessary GPS Permissions are available.  True indicates we are capable of
     * gathering GPS.
     *
     * @param context Context to retrieve APIs
     * @return true if GPS can be used, false otherwise
     */
    public static boolean canGpsBeUsed(final Context context) {
        return hasMinimalGpsPermission(context) &&
                isGpsEnabled(context);
    }

    /**
     * Check if Network-based Location Services is enabled and all necessary Network Location Permissions are available.
     *
     * @param context Context to retrieve APIs
     * @return true if Network Location Service can be used, false otherwise
     */
    public static boolean canNetLocBeUsed(final Context context) {
        return hasMinimalNetLocPermission(context) && isNetLocEnabled(context);
    }

    /**
     * Check if device has Location settings enabled and Location Permissions granted.  True indicates we are capable
     * of acquiring Location.
     *
     * @param context Context to retrieve APIs
     * @return true if Location Services can be used, false otherwise
     */
    public static boolean canLocationBeUsed(final Context context) {
        // Needs the full set, including background location from Q on. Foreground-only grants
        // therefore return false here even with both providers on.
        return hasFullLocationPermissions(context) && isLocationEnabled(context);
    }

    /**
     * True only when coarse and fine can both be requested. Below Q background location is not a
     * separate permission, so it is skipped. From Q on it must also be requestable.
     */
    public static boolean canRequestFullLocationPermissions(Activity activity) {
        if (!canRequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, minSdk)) {
            return false;
        }
        if (!canRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, minSdk)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return canRequestPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Build.VERSION_CODES.Q);
    }

    /**
     * Below permissionApi the permission does not exist on the device, so it cannot be requested.
     * Below N the answer is always true. From N on it is exactly what
     * shouldShowRequestPermissionRationale reports for the permission.
     */
    private static boolean canRequestPermission(Activity activity, String permission, int permissionApi) {
        if (Build.VERSION.SDK_INT < permissionApi) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * ACTIVITY_RECOGNITION exists only from Q, so this is always false on older releases, even
     * though the legacy permission is checked there.
     */
    public static boolean canRequestUserActivityPermissions(Activity activity) {
        return canRequestPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION, Build.VERSION_CODES.Q);
    }

    /**
     * There is only GRANTED or DENIED. The permission checked depends on the release, as in
     * hasUserActivityPermissions.
     */
    public static Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState(Context context) {
        return hasUserActivityPermissions(context) ?
                Device.ActivityRecognitionPermissionState.GRANTED :
                Device.ActivityRecognitionPermissionState.DENIED;
    }

    /**
     * Get the current GPS Permission state of the device.  Will return ALWAYS or WHEN_IN_USE if the appropriate
     * permissions are authorized.
     *
     * @param context Context to retrieve APIs
     * @return ALWAYS or WHEN_IN_USE if permissions are authorized, otherwise PERMISSION_DENIED
     */
    public static Device.LocationPermissionState getGpsPermissionState(final Context context) {
        boolean hasForeground = hasMinimalGpsPermission(context);
        // Before Q there is no separate background grant, so background follows foreground. Fine
        // location alone then yields ALWAYS, and WHEN_IN_USE can only occur from Q on.
        boolean hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                hasForeground : hasBackgroundLocationPermission(context);
        if (hasForeground && hasBackground) {
            return Device.LocationPermissionState.ALWAYS;
        } else if (hasForeground) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        } else {
            return Device.LocationPermissionState.PERMISSION_DENIED;
        }
    }

    /**
     * Get the current Network Location Service Permission state of the device.  Will return ALWAYS or WHEN_IN_USE if
     * the appropriate permissions are authorized.
     *
     * @param context Context to retrieve APIs
     * @return ALWAYS or WHEN_IN_USE if permissions are authorized, otherwise PERMISSION_DENIED
     */
    public static Device.LocationPermissionState getNetLocPermissionState(final Context context) {
        boolean hasForeground = hasMinimalNetLocPermission(context);
        // Same rule as the GPS state, but driven by the coarse permission, so the two states can
        // differ when only one of fine or coarse is granted.
        boolean hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                hasForeground : hasBackgroundLocationPermission(context);
        if (hasForeground && hasBackground) {
            return Device.LocationPermissionState.ALWAYS;
        } else if (hasForeground) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        } else {
            return Device.LocationPermissionState.PERMISSION_DENIED;
        }
    }

    public static NotificationPermissionState getNotificationPermissionState(Context context) {
        boolean hasPermission = hasNotificationPermission(context);
        // Notification channels exist only from O. Below it, only the app-wide enabled flag is
        // reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationPermissionState(hasPermission);
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            List<NotificationChannel> channels = notificationManagerCompat.getNotificationChannels();
            // The state also receives all channels plus the listener channel id, so it can judge
            // that channel on its own as well as the app-wide flag.
            String transitionChannelId = CmtService.getListenerNotificationChannelId();
            return new NotificationPermissionState(hasPermission, channels, transitionChannelId);
        }
    }

    public static boolean hasNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Only meaningful from Q. Every caller checks the release first.
     */
    private static boolean hasBackgroundLocationPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the device has full GPS Permissions.  The expected behavior is that permissions have "Allowed All
     * the time".  If "While using the app" is authorized, false will be returned.
     *
     * @param context Context to retrieve APIs
     * @return true if device has the "Allowed All the Time" permission for Location, false otherwise
     */
    public static boolean hasFullGpsPermissions(final Context context) {
        // Below Q, fine location alone counts as full, matching the ALWAYS result of
        // getGpsPermissionState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasMinimalGpsPermission(context);
        }
        return hasMinimalGpsPermission(context) &&
                hasBackgroundLocationPermission(context);
    }

    /**
     * Check if the device has full Location Permissions (must have Network Location and GPS fully authorized). The
     * expected behavior is that permissions have "Allowed All the time".  If "While using the app" is authorized, false
     * will be returned.
     *
     * @param context Context to retrieve APIs
     * @return true if device has the "Allowed All the Time" permission for Location, false otherwise
     */
    public static boolean hasFullLocationPermissions(final Context context) {
        // Both fine and coarse are required, so granting only one of them is never full. From Q
        // background location is needed as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context);
        }
        return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context) &&
                hasBackgroundLocationPermission(context);
    }

    /**
     * Check if the device has full Network Location Service permissions.  The expected behavior is that permissions
     * have "Allowed All the time".  If "While using the app" is authorized, false will be returned.
     *
     * @param context Context to retrieve APIs
     * @return true if device has the "Allowed All the Time" permission for Location, false otherwise
     */
    public static boolean hasFullNetLocPermissions(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasMinimalNetLocPermission(context);
        }
        return hasMinimalNetLocPermission(context) &&
                hasBackgroundLocationPermission(context);
    }

    /**
     * Check if the device has the minimum necessary permissions required for acquiring GPS data.  Does not imply full
     * permissions are available, particularly that "Allowed All the time" is authorized.
     *
     * @param context Context to retrieve APIs
     * @return true if device has necessary minimum GPS permissions, false otherwise
     */
    public static boolean hasMinimalGpsPermission(final Context context) {
        // Fine location only. Coarse is neither required nor checked here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the device has the minimum necessary permissions required for Location.  Does not imply full
     * permissions are available, particularly that "Allowed All the time" is authorized.
     *
     * @param context Context to retrieve APIs
     * @return true if device has necessary minimum Location permissions, false otherwise
     */
    public static boolean hasMinimalLocationPermission(Context context) {
        // Requires fine and coarse together, which is stricter than either minimal check alone.
        return hasMinimalGpsPermission(context) && hasMinimalNetLocPermission(context);
    }

    /**
     * Check if the device has the minimum necessary permissions required for Network Location Service.  Does not imply
     * full permissions are available.
     *
     * @param context Context to retrieve APIs
     * @return true if device has necessary minimum Network Location Service permissions, false otherwise
     */
    public static boolean hasMinimalNetLocPermission(final Context context) {
        // Coarse location only. Fine is not checked, so this can be true while GPS permission is
        // false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the device has the {@link Manifest.permission#ACTIVITY_RECOGNITION} Permission, or the legacy
     * activity recognition permission before Android Q.
     *
     * @param context Context to retrieve APIs
     * @return true if device has permission, false otherwise
     */
    public static boolean hasUserActivityPermissions(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, LEGACY_ACTIVITY_RECOGNITION_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Check if the device has GPS turned on in user settings.
     *
     * @param context Context to retrieve systems services.
     * @return true if device has GPS on, false otherwise
     */
    public static boolean isGpsEnabled(final Context context) {
        // A missing LocationManager is reported as disabled rather than throwing.
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check if the device has Location Settings enabled in user settings.
     *
     * @param context Context to retrieve systems services.
     * @return true if device has Location Settings, false otherwise
     */
    public static boolean isLocationEnabled(Context context) {
        // Both the GPS and network providers must be on. Either one off makes the whole check
        // false.
        return isGpsEnabled(context) && isNetLocEnabled(context);
    }

    /**
     * Check if the device has Network Location enabled in user settings.
     *
     * @param context Context to retrieve systems services.
     * @return true if device has Network Location, false otherwise
     */
    public static boolean isNetLocEnabled(final Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
