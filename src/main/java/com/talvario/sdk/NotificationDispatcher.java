/*
 * Sends warning-notification display and cancel broadcasts to the app's configured receiver
 * component. A per-type map of last display times, kept in memory only, suppresses repeats of
 * eligible types within a six-hour window. Display drops some power-related types unless the
 * phone-only drive detector is active. Every public path is synchronized on the single instance,
 * which guards the map.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

class NotificationDispatcher {
    private static final String TAG = "CmtNotificationManager";

    private static NotificationDispatcher instance;

    private final Context context;
    /**
     * Holds only types that can be suppressed and were actually shown; it resets whenever the
     * process restarts.
     */
    private final Map<ServiceNotificationType, Long> lastShownTimes = new HashMap<>();

    private NotificationDispatcher(Context context) {
        this.context = context;
        Sp.get(context);
    }

    public static synchronized NotificationDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationDispatcher(context.getApplicationContext());
        }
        return instance;
    }

    // suppresses a repeat of the same type within six hours of its last display
    private boolean shouldSuppressRepeat(ServiceNotificationType type) {
        // Types not eligible for suppression are never recorded, so cancelNotificationIfShown
        // always skips them.
        if (!ServiceNotificationType.shouldSuppressRepeats(type)) {
            return false;
        }

        boolean suppress = false;

        // elapsedRealtime keeps advancing during deep sleep, so the window is measured in wall
        // time since boot.
        long now = SystemClock.elapsedRealtime();

        if (lastShownTimes.containsKey(type)) {
            long sinceMs = now - lastShownTimes.get(type);
            // Example: shown at 0, an attempt 5 hours later is suppressed; one at 6h01 (over
            // 21,600,000 ms) is shown and resets the time.
            if (sinceMs < 6 * 60 * 60 * 1000) {
                CLog.v(TAG, "suppressing " + type);
                suppress = true;
            }
        }

        // Only an actual display updates the time, so the window counts from the last time it was
        // shown, not from the last attempt.
        if (!suppress) {
            lastShownTimes.put(type, now);
        }

        CLog.v(TAG, "suppressing " + type + " " + suppress);

        return suppress;
    }

    /**
     * Broadcasts the cancel whether or not this type was shown.
     */
    synchronized void cancelNotification(@NonNull ServiceNotificationType warningType) {
        InternalConfiguration cfg = InternalConfiguration.get(context);
        ComponentName receiver = cfg.getComponentName(AppConfiguration.NOTIFICATION_RECEIVER);
        Intent intent = new Intent().setComponent(receiver);
        intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) warningType);

        context.sendBroadcast(intent);

        CLog.d(TAG, "cancel=" + warningType);

        // Clearing the record lets the next display of this type through at once.
        lastShownTimes.remove(warningType);
    }

    synchronized void displayNotification(@NonNull ServiceNotificationType warningType, int intExtra) {

        DriveDetectorType activeDetector = AppConfiguration.getConfiguration(context).getActiveDriveDetector();
        // Example: with any detector other than PHONE_ONLY, STANDBY_MODE is dropped before the
        // suppression check, so no display time is recorded for it.
        if (activeDetector != DriveDetectorType.PHONE_ONLY
                && (warningType == ServiceNotificationType.STANDBY_MODE
                || warningType == ServiceNotificationType.SUSPENDED_POWER_SAVE
                || warningType == ServiceNotificationType.SUSPENDED_LOW_BATTERY)) {

            CLog.w(TAG, "display: dropping " + warningType + " because " + activeDetector + " drive detector");
            return;
        }

        if (shouldSuppressRepeat(warningType)) {
            return;
        }

        InternalConfiguration cfg = InternalConfiguration.get(context);
        ComponentName receiver = cfg.getComponentName(AppConfiguration.NOTIFICATION_RECEIVER);
        // An explicit broadcast to the configured receiver, which decides how to render the
        // warning from these extras.
        Intent intent = new Intent().setComponent(receiver);
        intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", intExtra);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) warningType);

        context.sendBroadcast(intent);

        CLog.i(TAG, "display " + warningType + " extra=" + intExtra);
    }

    synchronized void cancelNotificationIfShown(@NonNull ServiceNotificationType warningType) {

        // Only types recorded as shown get a cancel broadcast.
        if (lastShownTimes.containsKey(warningType)) {
            InternalConfiguration cfg = InternalConfiguration.get(context);
            ComponentName receiver = cfg.getComponentName(AppConfiguration.NOTIFICATION_RECEIVER);
            Intent intent = new Intent().setComponent(receiver);
            intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) warningType);

            context.sendBroadcast(intent);

            CLog.d(TAG, "cancel=" + warningType);
        } else {
            CLog.d(TAG, "cancel(skip)=" + warningType);
        }

        // Cleared in both branches so a later display is not suppressed.
        lastShownTimes.remove(warningType);
    }
}
