/*
 * Builds the notification shown by the trip-recording service, choosing title and text from string
 * resources by ServiceState. getNotification maps each state to a subtitle, and for SUSPENDED it
 * asks NonStartManager for reasons and takes the first match in a fixed priority.
 * buildNotification wraps the strings with a launcher intent for MainActivity. The fleet variant
 * reuses the same text, and the channel getters return constants that must match the channel
 * FenriMexModule creates.
 */
package FenriMex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.NonStartManager;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.ServiceState;
import com.jerrym.MainActivity;
import com.jerrym.R;

import java.util.List;

/**
 * Created by FenriMexService.createListener; getContext reads the inherited cmtService field.
 */
public class FenriMexServiceListener extends CmtServiceListener {
    private final String TAG = "FenriMexServiceListener";
    /**
     * The channel id, name and description must equal those used in
     * FenriMexModule.setupNotificationChannel, which creates the channel on API 26 and later.
     */
    public static final int    NOTIFICATION_ID           = 31320;
    public static final String NOTIFICATION_CHANNEL_NAME = "ExampleTelematics";
    public static final String NOTIFICATION_CHANNEL_ID   = "EXAMPLE_TELEMATICS";
    public static final String NOTIFICATION_CHANNEL_DESC = "ExampleTelematics";

    /**
     * Constructor for the listener.
     *
     * @param service the service that requested this listener.
     */
    public FenriMexServiceListener(CmtService service) {
        super(service);
    }

    /**
     * Will be called whenever the service updates the notification.
     *
     * @param state the current service state
     * @return the notification
     */
    @Override
    public Notification getNotification(ServiceState state) {
        // These defaults remain for any state missing from the switch, and for SUSPENDED with no
        // reasons: the app name as title and the idle text as subtitle.
        String title = getStringResource(R.string.app_name);
        String subtitle = getStringResource(R.string.service_notification_idle);

        switch (state) {
            case NO_AUTH: {
                subtitle = getStringResource(R.string.service_notification_no_auth);
                break;
            }
            // Recording and impact share one branch, the only one that changes the title, giving
            // "<app name> trip in progress".
            case ACTIVE_RECORDING:
            case ACTIVE_IMPACT: {
                title = getStringResource(R.string.app_name) + " trip in progress";
                subtitle = getStringResource(R.string.service_notification_recording);
                break;
            }
            case ACTIVE_RECORDING_REDUCED_POWER: {
                subtitle = getStringResource(R.string.service_notification_recording_reduced_power);
                break;
            }
            case ACTIVE_IDLE: {
                subtitle = getStringResource(R.string.service_notification_idle);
                break;
            }
            case ACTIVE_SEARCHING: {
                subtitle = getStringResource(R.string.service_notification_active_searching);
                break;
            }
            case ACTIVE_IDLE_LOCATION_DISABLED: {
                subtitle = getStringResource(R.string.service_notification_degraded_location);
                break;
            }
            case ACTIVE_IDLE_LOCATION_PERMISSION_MISSING: {
                subtitle = getStringResource(R.string.service_notification_degraded_location_permission);
                break;
            }
            case ACTIVE_IDLE_TAG_MODE_POWER_SAVE: {
                subtitle = getStringResource(R.string.service_notification_idle_tag_mode_power_save);
                break;
            }
            case ACTIVE_IDLE_TAG_MODE_STANDBY: {
                subtitle = getStringResource(R.string.service_notification_standby);
                break;
            }
            case ACTIVE_IDLE_TAG_MODE_LOW_BATTERY: {
                subtitle = getStringResource(R.string.service_notification_idle_tag_mode_low_battery);
                break;
            }
            case ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING: {
                subtitle = getStringResource(R.string.service_notification_degraded_activity_recognition_permission);
                break;
            }
            case SUSPENDED: {
                // Each call builds a new DefaultCoreEnv from the service context to read the
                // current non-start reasons.
                List<NonStartReasons> nonStartReasons = NonStartManager.get(new DefaultCoreEnv(getContext())).getNonStartReasons();
                if (!nonStartReasons.isEmpty()) {
                    // The first reason present in this order wins, so [LOW_BATTERY, AIRPLANE_MODE]
                    // shows the airplane text; reasons outside these five give the generic other
                    // text.
                    if (nonStartReasons.contains(NonStartReasons.AIRPLANE_MODE)) {
                        subtitle = getStringResource(R.string.service_notification_suspended_airplane_mode);
                    } else if (nonStartReasons.contains(NonStartReasons.STANDBY_ENABLED)) {
                        subtitle = getStringResource(R.string.service_notification_standby);
                    } else if (nonStartReasons.contains(NonStartReasons.POWER_SAVE)) {
                        subtitle = getStringResource(R.string.service_notification_suspended_power_save);
                    } else if (nonStartReasons.contains(NonStartReasons.LOW_BATTERY)) {
                        subtitle = getStringResource(R.string.service_notification_low_battery);
                    } else if (nonStartReasons.contains(NonStartReasons.FLEET_OFF_DUTY)) {
                        subtitle = getStringResource(R.string.service_notification_fleet_off_duty);
                    } else {
                        subtitle = getStringResource(R.string.service_notification_other);
                    }
                } else {
                    // Only logs; the notification still goes out with the default idle subtitle.
                    Log.e(TAG, "Received " + state + " but nonStartReasons was empty");
                }
                break;
            }

        }

        return buildNotification(title, subtitle);
    }

    @Override
    public Notification getFleetNotification(ServiceState serviceState) {
        // Fleet users get exactly the same title and text.
        return getNotification(serviceState);
    }

    private Context getContext() {
        // The service itself serves as the Context for resources, the intent and the
        // PendingIntent.
        return cmtService;
    }

    private String getStringResource(int resId) {
        return getContext().getString(resId);
    }

    private Notification buildNotification(String title, String subtitle) {
        Context ctx = getContext();
        // An explicit MainActivity component with ACTION_MAIN and CATEGORY_LAUNCHER matches the
        // launcher's own intent for the app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(ctx, MainActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK // required to start a new task since the Application context is not an Activity
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); // bring an existing task to the front instead of stacking a new one

        // Request code 0 with an unchanged intent makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle shows the full subtitle when expanded; PRIORITY_DEFAULT takes effect below
        // API 26, where channels do not exist.
        return getNotificationBuilder()
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Returns the description of the notification channel.
     *
     * @param context the service context
     * @return the channel description
     */
    @Override
    public String getNotificationChannelDescription(Context context) {
        return NOTIFICATION_CHANNEL_DESC;
    }

    @Override
    public String getNotificationChannelId(Context context) {
        // Must equal the id used in FenriMexModule.setupNotificationChannel, otherwise
        // notifications target a channel that was never created.
        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public CharSequence getNotificationChannelName(Context context) {
        return NOTIFICATION_CHANNEL_NAME;
    }

    /**
     * Returns the unique ID for the notification.
     *
     * @return the notification ID
     */
    @Override
    public int getNotificationId() {
        // A fixed id means each state change replaces the same notification rather than adding
        // another.
        return NOTIFICATION_ID;
    }
}
