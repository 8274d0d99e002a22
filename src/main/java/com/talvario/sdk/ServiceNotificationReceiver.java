/*
 * Turns broadcasts about service warnings into system notifications, or removes them. onReceive
 * first fills the shared context, configuration and notification manager, then reads the warning
 * type, an optional integer code and a display flag from the extras and calls display or cancel.
 * display passes through a chain of gates: a network location warning when GPS cannot be used, a
 * suspended warning while CmtService runs, a null description from the subclass, or an already
 * showing notification each stop it before anything is built. A subclass supplies the text, icon
 * and channel through getDescription and the fallback tap target through
 * getStartMainActivityIntent, while getPendingIntent picks a settings screen by type.
 */
package com.talvario.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import java.util.List;

public abstract class ServiceNotificationReceiver extends BroadcastReceiver {

    /**
     * As an inner, non-static class, each instance is bound to an enclosing receiver, so it is
     * built from inside a subclass, for example in getDescription.
     */
    public class NotificationDesc {
        public final String title;
        public final String content;
        public final String channel;
        public final int icon;
        public final boolean isAutoCancel;
        public final int id;
        /** notification priority; defaults to 0 */
        public int priority = 0;
        /** optional list of buttons for this notification */
        public List<NotificationCompat.Action> actions;

        public NotificationDesc(String title,
                                String content,
                                String channel,
                                int icon,
                                boolean isAutoCancel,
                                int id) {
            this.title = title;
            this.content = content;
            this.channel = channel;
            this.icon = icon;
            this.isAutoCancel = isAutoCancel;
            this.id = id;
        }
    }

    public static final String TAG = "ServiceNotificationReceiver";

    // Reserved notification ids
    public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
    public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
    public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
    public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
    public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
    public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
    public final int GPS_ERROR_NOTIFICATION_ID = 19036;
    public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
    public final int SVR_NOTIFICATION_ID = 19039;
    public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
    public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
    public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
    public final int POWER_SAVE_MODE_ID = 19045;
    public final int LOW_BATTERY_MODE_ID = 19046;
    public final int BACKGROUND_RESTRICTED_ID = 19057;
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;

    public final static String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";

    /**
     * These three fields are null until onReceive runs, so display, cancel, getPendingIntent and
     * the getters depend on it having run first on this instance.
     */
    Context context;
    Configuration configuration;
    NotificationManagerCompat notificationManager;

    /**
     * Returning null drops the warning; display logs the drop and posts nothing.
     */
    protected abstract NotificationDesc getDescription(ServiceNotificationType type, Integer code);

    /**
     * Maps a warning type to its reserved id, for example GPS gives 19031 and NETLOC gives 19030;
     * any type with no case here yields 0.
     */
    private int getNotificationId(ServiceNotificationType type) {
        int notificationId = 0;
        switch(type) {
            case GOOGLE_PLAY_SERVICE:
                notificationId = GOOGLE_PLAY_ENABLED_NOTIFICATION_ID;
                break;

            case BTLE_TAG_IMPACT_ALERT:
                notificationId = BTLE_TAG_IMPACT_ALERT_ID;
                break;

            case BTLE_DISABLED:
                notificationId = BTLE_DISABLED_NOTIFICATION_ID;
                break;

            case PANIC_BUTTON:
                notificationId = PANIC_BUTTON_NOTIFICATION_ID;
                break;

            case GPS_PERMISSION:
                notificationId = GPS_PERMISSION_NOTIFICATION_ID;
                break;

            case GPS:
                notificationId = GPS_ENABLED_NOTIFICATION_ID;
                break;

            case NETLOC:
                notificationId = GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID;
                break;

            case STANDBY_MODE:
                notificationId = STANDBY_MODE_NOTIFICATION_ID;
                break;

            case BACKGROUND_RESTRICTED:
                notificationId = BACKGROUND_RESTRICTED_ID;
                break;

            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                notificationId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;

            case SUSPENDED_POWER_SAVE:
                notificationId = POWER_SAVE_MODE_ID;
                break;
            case SUSPENDED_LOW_BATTERY:
                notificationId = LOW_BATTERY_MODE_ID;
                break;
        }
        return notificationId;
    }

    public abstract Intent getStartMainActivityIntent();

    public Context getContext() {
        return context;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * For a type that maps to 0 nothing is cancelled, because 0 is not one of the reserved ids.
     */
    public void cancel(ServiceNotificationType type) {
        int notificationId = getNotificationId(type);
        if (notificationId > 0) {
            notificationManager.cancel(notificationId);
        }
    }

    public void display(ServiceNotificationType type, Integer code) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Checked before getDescription so that a suppressed network location warning never
        // reaches the subclass.
        if (type == ServiceNotificationType.NETLOC && !PermissionUtils.canGpsBeUsed(context)) {
            // do not display the network location warning when GPS cannot be used
            return;
        }

        // A suspended warning is only useful while the service is stopped; if CmtService reports
        // running, the request is logged and ignored.
        if ((type == ServiceNotificationType.SUSPENDED_POWER_SAVE || type == ServiceNotificationType.SUSPENDED_LOW_BATTERY) &&
                CmtService.isRunning()) {
            CLog.i(TAG, "Not displaying "+type+" because service is running");
            return;
        }

        // The type and code go to the subclass unchanged; code is null when the broadcast carried
        // no integer extra.
        NotificationDesc notificationDesc = getDescription(type, code);
        if (notificationDesc == null) {
            CLog.i(TAG, "dropping display type="+type+" code="+code);
            return;
        }

        // getActiveNotifications only exists from API level M, so on older devices the duplicate
        // check is skipped and the notification is always posted again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ensure we're not displaying the same thing again
            StatusBarNotification[] activeNotifications =
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                String packageName = context.getPackageName();
                // Duplicates are found by the type's reserved id from getNotificationId, matched
                // only against notifications posted by this package.
                int myId = getNotificationId(type);
                // iterate and find myId + packageName
                for (StatusBarNotification n : activeNotifications) {
                    if (packageName.equals(n.getPackageName())) {
                        if (n.getId() == myId) {
                            // we're active, skip display
                            CLog.i(TAG, "Already displaying notification " + type);
                            return;
                        }
                    }
                }
            }
        }

        // For a tap target the builder uses the intent from getPendingIntent; when it returns
        // null, as for GPS_PERMISSION once full GPS permissions are held, the notification has no
        // content intent.
        PendingIntent pendingIntent = getPendingIntent(type);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, notificationDesc.channel);
        notification
                .setSmallIcon(notificationDesc.icon)
                .setContentTitle(notificationDesc.title)
                .setContentText(notificationDesc.content)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationDesc.content))
                .setAutoCancel(notificationDesc.isAutoCancel)
                .setPriority(notificationDesc.priority);
        if (pendingIntent != null) {
            notification.setContentIntent(pendingIntent);
        }
        // The optional actions are added in list order; a null list adds no buttons.
        if (notificationDesc.actions != null) {
            for (NotificationCompat.Action action : notificationDesc.actions) {
                notification.addAction(action);
            }
        }
        CLog.i(TAG, "display type="+type+" id="+notificationDesc.id);
        // Posting reuses notificationDesc.id, so a later display with the same id replaces the
        // earlier notification rather than adding a second one.
        notificationManager.notify(notificationDesc.id, notification.build());
    }

    /**
     * Chooses what tapping the notification opens for each type; types without a case, such as
     * PANIC_BUTTON, STANDBY_MODE or BTLE_TAG_IMPACT_ALERT, open the activity from
     * getStartMainActivityIntent.
     */
    public PendingIntent getPendingIntent(ServiceNotificationType type) {

        Intent pintent = null;
        switch (type) {
            case BTLE_DISABLED:
                pintent = new Intent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                break;

            case GPS_PERMISSION:
                // When full GPS permissions are already granted no intent is set, so the
                // notification has no tap action.
                if (!PermissionUtils.hasFullGpsPermissions(getContext())) {
                    pintent = SleepySamsungHelper.get(this.context).getAppSettingsIntent();
                }
                break;

            case GPS:
            case NETLOC:
                pintent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;

            // Opens the store listing of the package named in the market URI so that it can be
            // installed or updated.
            case GOOGLE_PLAY_SERVICE:
                pintent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.google.android.gms"));
                break;

            case SUSPENDED_POWER_SAVE:
            case SUSPENDED_LOW_BATTERY:
                pintent = SleepySamsungHelper.get(this.context).getBatterySettingsIntent();
                break;

            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                pintent = SleepySamsungHelper.get(this.context).getAppSettingsIntent();
                break;

            case BACKGROUND_RESTRICTED:
                // The battery optimization settings action exists only from API level M; on older
                // levels the case is logged and no intent is produced.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pintent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    CLog.e(TAG, "Received BACKGROUND_RESTRICTED when Build version is " + Build.VERSION.SDK_INT);
                }
                break;
            default:
                pintent = getStartMainActivityIntent();
                break;
        }

        if (pintent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later intent that matches an earlier
            // one updates its extras instead of creating a new PendingIntent; FLAG_IMMUTABLE keeps
            // other apps from filling in the intent.
            return PendingIntent.getActivity(context, 0, pintent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sdk.init runs before any field is set, on every broadcast.
        Sdk.init(context, TAG, intent);

        // The application context is kept rather than the receiver context passed in, since it is
        // also held by the notification manager and SleepySamsungHelper.
        this.context = context.getApplicationContext();
        configuration = AppConfiguration.getConfiguration(this.context);
        notificationManager = NotificationManagerCompat.from(this.context);

        Bundle extras = intent.getExtras();
        ServiceNotificationType type = extras.getParcelable(
                "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");

        // containsKey tells an absent code apart from a real 0, so code stays null when the extra
        // was not sent.
        Integer code = null;
        if (extras.containsKey(
                "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")) {
            code = extras.getInt(
                    "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
        }
        // A missing display flag reads as false, so such a broadcast cancels the notification for
        // the type.
        boolean toDisplay = extras.getBoolean(
                "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");
        if (toDisplay) {
            display(type, code);
        } else {
            cancel(type);
        }
    }
}
