package com.talvario.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.Random;

/**
 * Helper class to display notifications to a user.
 * It wraps common operations in a simple interface.
 * Individual apps can override it to provide app branded notifications
 */
public abstract class NotificationHelper {
    final NotificationManager notificationManager;
    /**
     * Request codes for tap PendingIntents cycle through 2001–3000, and dismiss intents through
     * 3001–4000. Tap intents share action and component, so with FLAG_UPDATE_CURRENT a reused code
     * replaces the extras of an earlier pending intent. This happens after 1000 notifications.
     */
    private int lowerIdCounter = 2000;     // set in an arbitrary limited band
    private int upperIdCounter = 3000;
    final Context context;
    Random random;

    public NotificationHelper(Context context) {
        // The constructor calls abstract methods, so subclass implementations run before the
        // subclass's own fields are initialized and must not rely on them.
        this.context = context.getApplicationContext();
        random = new Random();
        notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel();
        }
        ComponentName cn =
                new ComponentName(this.context, getMainActivityClass());
        AppConfiguration appConfig =
                (AppConfiguration) AppConfiguration.getConfiguration(this.context);
        appConfig.setComponentNameForPushNotification(cn);
    }

    /**
     * Generate a notification from a message, intent and given ID.
     * @param message the message Text to show
     * @param intent the intent to be run when the notification is tapped
     * @param noteId the ID, or 0 if this can be assigned by the method
     * @param action the action that should appear on the notification for the user to tap on
     * @param messageData the data to append on intent as extras. We use these to update
     *                    the DeviceEvent in a notification-open intent when it arrives
     */
    private void showNotification(String message, Intent intent, int noteId,
            NotificationCompat.Action action, Map<String,String> messageData) {
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId());
        builder.setContentTitle(getContentTitle())
                .setSmallIcon(getIcon());
        if (action != null) {
            builder.addAction(action);
        }

        // With a null or empty message, only the title and icon are shown.
        boolean valid = message != null && !message.isEmpty();
        if (valid) {
            // Messages longer than 20 characters use BigTextStyle, so the full text shows when
            // expanded.
            if (message.length() > 20) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            builder.setContentText(message);
        }

        // Adds extras only while message-id keys are present; see
        // NotificationUtils.addMessageIdToIntent.
        NotificationUtils.addMessageIdToIntent(intent, messageData);

        // add intent for when the notification is tapped
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                nextLowerNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        
        // Dismissal is reported only for notifications that carry message data.
        if (messageData != null) {
            // add intent for when the notification is dismissed
            Intent dismissIntent = new Intent(context.getApplicationContext(), PushNotificationActionReceiver.class);
            dismissIntent.setAction("com.talvario.action.PUSH_NOTIFICATION_DISMISSED");

            NotificationUtils.addMessageIdToIntent(dismissIntent, messageData);
            PendingIntent pending = PendingIntent.getBroadcast(
                    context.getApplicationContext(), nextUpperNotificationId(), dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(pending);
        }

        final Notification notification = builder.build();
        // Removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // noteId 0 means a random id. A random id can match a notification already shown, which is
        // then replaced.
        int id = noteId == 0 ? random.nextInt() : noteId;
        notificationManager.notify(id, notification);
    }

    /**
     * Example: starting from 2000, the first call returns 2001; after returning 3000, the next
     * call returns 2001 again.
     */
    private int nextLowerNotificationId() {
        ++lowerIdCounter;
        if (lowerIdCounter > 3000) {
            lowerIdCounter = 2001;
        }
        return lowerIdCounter;
    }

    public void cancelNotification(int noteId) {
        notificationManager.cancel(noteId);
    }

    public void cancelNotificationsOnAppForegrounding() {
        // Only the ids listed in INFO_NOTE_LIST are cancelled; other notifications stay.
        int[] noteIds = PushMessage.INFO_NOTE_LIST;
        for (int i=0; i<noteIds.length; i++) {
            int id = noteIds[i];
            notificationManager.cancel(id);
        }
    }

    public Context getContext() {
        return context;
    }

    public abstract int getIcon();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract String getContentTitle();

    public abstract String getNotificationChannelId();

    public abstract void setupNotificationChannel();

    /**
     * Post a notification to this Notification helper
     * @param pushMessage The push message that request the notification be posted
     * @param helpfulAction the action the notification helper can use
     */
    public void postNotification(PushMessage pushMessage, NotificationCompat.Action helpfulAction) {
        Intent intent = new Intent(context.getApplicationContext(), PushNotificationActionReceiver.class);
        intent.setAction("com.talvario.action.PUSH_NOTIFICATION_OPENED");
        
        String targetUrl = pushMessage.targetUrl;
        // A target URL is used only when no targetView is set; otherwise the URL is dropped and
        // the bundle path is taken.
        if (targetUrl != null && pushMessage.targetView == null) {
            intent.putExtra("TARGET_URL_KEY", targetUrl);
        } else {
            Bundle bundle = new Bundle();
            if (pushMessage.noteId == PushMessage.NOTE_ID_FB_CONNECT) {
                bundle.putBoolean("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", true);
            }
            if (pushMessage.targetView != null) {
                bundle.putString("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", pushMessage.targetView);
            }
            // A friend id is added only when positive.
            if (pushMessage.targetFriendId > 0) {
                bundle.putInt("com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID", pushMessage.targetFriendId);
            }
            intent.putExtra("BUNDLE_EXTRA_KEY", bundle);
        }
        showNotification(pushMessage.customText, intent, pushMessage.noteId, helpfulAction, pushMessage.messageId);
    }

    /**
     * Post a notification to this Notification helper
     * @param message the message to be posted with the notification
     * @param targetFragmentAction the fragment to be opened when the notification is selected.
     * @param noteId the ID of this notification.
     * @param helpfulAction the action the notification helper can use
     * @param messageData the data to append on intent as extras. We use these to update
     *                    the DeviceEvent in a notification-open intent when it arrives
     */
    public void postNotification(String message, String targetFragmentAction, int noteId,
            NotificationCompat.Action helpfulAction, Map<String,String> messageData) {

        Intent intent = new Intent(context.getApplicationContext(), PushNotificationActionReceiver.class);
        intent.setAction("com.talvario.action.PUSH_NOTIFICATION_OPENED");
        
        // With no target action, the intent carries no bundle.
        if (targetFragmentAction != null) {
            Bundle bundle = new Bundle();
            bundle.putString("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", targetFragmentAction);
            intent.putExtra("BUNDLE_EXTRA_KEY", bundle);
        }
        showNotification(message, intent, noteId, helpfulAction, messageData);
    }

    private int nextUpperNotificationId() {
        ++upperIdCounter;
        // Example: after returning 4000, the next call returns 3001.
        if (upperIdCounter > 4000) {
            upperIdCounter = 3001;
        }
        return upperIdCounter;
    }
}
