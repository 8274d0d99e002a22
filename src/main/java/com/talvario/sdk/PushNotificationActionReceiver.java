/*
 * Handles the broadcasts fired when the user dismisses or taps a notification. If the intent
 * carries a message id, it runs SDK setup and records a dismissed or opened event. A dismissal
 * stops there. An open launches the target URL extra as a VIEW intent, or, when there is no URL,
 * starts the activity configured under NOTIFICATION_ACTIVITY with its parent stack and the
 * forwarded bundle.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.util.Map;

/**
 * A broadcast receiver for responding to user action on notifications.
 *
 * Records the dismissed or opened event and, for opened notifications, launches either the
 * target URL or the configured activity.
 */
public class PushNotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_NOTIFICATION_DISMISSED = "com.talvario.action.PUSH_NOTIFICATION_DISMISSED";
    public static final String ACTION_PUSH_NOTIFICATION_OPENED = "com.talvario.action.PUSH_NOTIFICATION_OPENED";
    public static final String BUNDLE_EXTRA_KEY = "BUNDLE_EXTRA_KEY";
    public static final String TARGET_URL_KEY = "TARGET_URL_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.v("PushNotificationActionReceiver", "on receive");

        Map<String, String> messageId = NotificationUtils.getMessageIdFromIntent(intent);
        if (messageId != null) {
            // Any action other than the dismissed action is recorded as opened, so an unexpected
            // action string still counts as an open.
            DeviceEvent event = intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED) ? DeviceEvent.PUSH_NOTIFICATION_DISMISSED : DeviceEvent.PUSH_NOTIFICATION_OPENED;
            // Setup runs before the CoreEnv is built so the events manager is ready; Sdk.init
            // repeats its setup work only on the first call in a process.
            Sdk.init(context, "PushNotificationActionReceiver", intent);
            CoreEnv coreEnv = new DefaultCoreEnv(context);
            coreEnv.getEventsManager().record(new DeviceEventTuple(event, NotificationUtils.getObjectMapFromMessageId(messageId)));
        }

        // This check does not depend on the message id, so a dismissal without an id also returns
        // without launching anything.
        if (intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED)) {
            // The notification has been dismissed no further processing is needed
            return;
        }

        if (intent.hasExtra(TARGET_URL_KEY)) {
            String url = intent.getStringExtra(TARGET_URL_KEY);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as this receiver's.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } else {
            final InternalConfiguration config = InternalConfiguration.get(context);
            final ComponentName c = config.getComponentName(AppConfiguration.NOTIFICATION_ACTIVITY);
            CLog.d("PushNotificationActionReceiver", c.toString());
            final Intent destinationIntent = new Intent();
            destinationIntent.setComponent(c);
            // The bundle extra is optional; without it the destination activity starts with no
            // extras.
            Bundle bundle = intent.getBundleExtra(BUNDLE_EXTRA_KEY);
            if (bundle != null) {
                destinationIntent.putExtras(bundle);
            }
            // TaskStackBuilder adds the parent activities declared in the manifest, so Back from
            // the destination returns to its parent instead of leaving the app.
            TaskStackBuilder.create(context).addNextIntentWithParentStack(destinationIntent).startActivities();
        }
    }
}
