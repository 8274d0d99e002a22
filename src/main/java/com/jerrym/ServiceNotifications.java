/*
 * Turns SDK service warnings into notifications for the app. Each getDescription call makes sure
 * the warning channel exists, then picks the warning text from R.array.warnings and the
 * notification id from a local table. createChannel is shared with PushMessageService, and
 * getStartMainActivityIntent gives the SDK an intent for MainActivity.
 */
package com.jerrym;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.sdk.ServiceNotificationReceiver;
import com.talvario.sdk.types.ServiceNotificationType;

/**
 * Shows the SDK's warnings on CMT_WARNING_CHANNEL; the text and id follow the type's ordinal.
 */
public class ServiceNotifications extends ServiceNotificationReceiver {

    /**
     * Creates or updates a channel with default importance, named from the given string resource.
     * NotificationManagerCompat does nothing on Android versions older than 8, which have no
     * channels.
     */
    static void createChannel(Context context, String id, int name) {
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
                id, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(name)).build());
    }

    @Override
    protected NotificationDesc getDescription(ServiceNotificationType type, Integer code) {
        Context context = getContext();
        // Runs on every call, so the channel exists before the first warning is shown.
        createChannel(context, CMT_WARNING_CHANNEL, R.string.warning_channel);
        // Position i holds the id for the type whose ordinal is i, so the order must follow the
        // enum's declaration order. Ordinals 2 and 5 both map to GPS_PERMISSION_NOTIFICATION_ID,
        // and an ordinal above 14 would throw ArrayIndexOutOfBoundsException.
        int[] ids = {GOOGLE_PLAY_ENABLED_NOTIFICATION_ID, GPS_ENABLED_NOTIFICATION_ID,
                GPS_PERMISSION_NOTIFICATION_ID, GPS_ERROR_NOTIFICATION_ID,
                GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID, GPS_PERMISSION_NOTIFICATION_ID,
                BTLE_DISABLED_NOTIFICATION_ID, BTLE_TAG_IMPACT_ALERT_ID, PANIC_BUTTON_NOTIFICATION_ID,
                SVR_NOTIFICATION_ID, STANDBY_MODE_NOTIFICATION_ID, POWER_SAVE_MODE_ID, LOW_BATTERY_MODE_ID,
                BACKGROUND_RESTRICTED_ID, ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID};
        // The warnings array is indexed the same way, so it needs an entry for each ordinal. For
        // example, ordinal 3 takes the fourth string and GPS_ERROR_NOTIFICATION_ID.
        return new NotificationDesc(context.getString(R.string.app_name),
                context.getResources().getStringArray(R.array.warnings)[type.ordinal()],
                CMT_WARNING_CHANNEL, R.drawable.notification_icon, true, ids[type.ordinal()]);
    }

    @Override
    public Intent getStartMainActivityIntent() {
        return new Intent(getContext(), MainActivity.class);
    }
}
