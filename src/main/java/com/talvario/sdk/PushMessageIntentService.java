package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.GsonHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base class for push message intent services. Extend this in your app to handle push
 * notification messages. Remember to add a messaging service to your AndroidManifest file like
 * this: &lt;service
 * android:name=".YourPushIntentService&quot;android:exported=&quot;false&quot; /&gt; &lt;intent-filter
 * &gt; &lt;action android:name=&quot;com.google.firebase.MESSAGING_EVENT&quot;/&gt; &lt;/
 * intent-filter&gt; &lt;/service&gt;
 * <p>
 */
public abstract class PushMessageIntentService extends FirebaseMessagingService {

    public static final String DATA_KEY = "cmt_command";
    public static final String COMMAND_NAME_KEY = "name";
    public static final String TAG = "PushMessageIntentService";
    NotificationHelper notificationHelper;

    /**
     * A cmt_command entry takes precedence. If it lacks "name", the result is null and the
     * collapse key is not tried. The collapse key is used only when cmt_command is absent.
     */
    static RemoteAction buildRemoteAction(RemoteMessage message) {
        if (message.getData().containsKey(DATA_KEY)) {
            String command = message.getData().get(DATA_KEY);
            // A malformed JSON value makes Gson throw, and the exception is not caught here.
            JsonObject json = GsonHelper.getGson().fromJson(command, JsonObject.class);
            if (json.get(COMMAND_NAME_KEY) != null) {
                return RemoteAction.make(json.get(COMMAND_NAME_KEY).getAsString(), message.getData());
            }
        } else if (message.getCollapseKey() != null) {
            return RemoteAction.make(message.getCollapseKey(), message.getData());
        }

        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        CLog.i(TAG, String.format("Received new push notification message: collapse key: %1$s, data: %2$s",
                message.getCollapseKey(),
                message.getData()));
        RemoteAction cmtAction = buildRemoteAction(message);
        // An action the dispatcher handles produces no notification.
        if (null != cmtAction && RemoteActionDispatcher.get(null).processAction(cmtAction)) {
            return;
        }
        Map<String, String> data = message.getData();
        String collapseKey = message.getCollapseKey();
        String targetView = data.get("target_view");
        String targetUrl = data.get("target_url");
        String customText = data.get("custom_text");

        for (String key : data.keySet()) {
        }

        // If we don't have enough to go on, just log and return
        if (collapseKey == null && targetView == null && customText == null) {
            CLog.w(TAG, "unexpected message: collapseKey=" + collapseKey + " targetView=" + targetView +
                    " customText= message=" + message);
            return;
        }

        if (notificationHelper == null) {
            notificationHelper = getNotificationHelper(this);
        }

        // -1 when the key is missing or its value is not an integer.
        int targetFriendId = getIntParam(data, "target_friend_id", -1);

        // 0 means no known category. Known keys and views overwrite it below.
        int noteId = 0;

        CoreEnv env = new DefaultCoreEnv(getApplicationContext());
        PushMessage pm = new PushMessage(getTargetView(targetView), targetUrl, customText,
                targetFriendId, noteId, NotificationUtils.getMessageIdFromMessageData(data,
                env.getConfiguration().getDeviceID(),
                env.getUserManager().getUserID()));

        // The collapse key is checked before the target view, so a known collapse key decides the
        // ID.
        if ("NEW_FRIEND_REQUESTS".equals(collapseKey)) {
            pm.noteId = PushMessage.NOTE_ID_FRIEND_REQUESTS;
        } else if ("NEW_FRIEND_MESSAGES".equals(collapseKey)) {
            pm.noteId = PushMessage.NOTE_ID_FRIEND_MESSAGES;
        } else if ("NEW_FRIENDS".equals(collapseKey)) {
            pm.noteId = PushMessage.NOTE_ID_NEW_FRIENDS;
        } else if ("NEW_RESULTS".equals(collapseKey)) {
            pm.noteId = PushMessage.NOTE_ID_NEW_RESULTS;
            FetchNewResultsWorker.scheduleFetch(this);
        } else if (null != targetView && targetView.equals("ACHIEVEMENTS")) {
            pm.noteId = PushMessage.NOTE_ID_NEW_ACHIEVEMENTS;
        } else if (null != targetView && targetView.equals("FBCONNECT")) {
            pm.noteId = PushMessage.NOTE_ID_FB_CONNECT;
        } else if (targetView == null && customText == null) {
            CLog.w(TAG, "Received a push with content that this app does not know how to handle: targetView=" + targetView +
                    " targetUrl=" + targetUrl + " customText=" + customText);
            return;
        }
        // The receipt is recorded only for pushes that are posted as notifications.
        RemoteActionDispatcher.get(null).processAction(RemoteAction.make("record_notification_received_event", message.getData()));
        notificationHelper.postNotification(pm, null);
    }

    /**
     * Lets subclasses run a cmt command themselves. Returns true only when an action was built and
     * the dispatcher processed it.
     */
    protected boolean processCmtActionFromMessage(RemoteMessage message) {
        RemoteAction cmtAction = buildRemoteAction(message);
        return null != cmtAction && RemoteActionDispatcher.get(null).processAction(cmtAction);
    }

    /**
     * Returns defaultVal when the key is absent or its value does not parse as an int.
     */
    int getIntParam(Map<String, String> kvps, String key, int defaultVal) {
        if (kvps.containsKey(key)) {
            try {
                return Integer.parseInt(kvps.get(key));
            } catch (NumberFormatException nfe) {
                CLog.w(TAG, "Failed to parse " + key);
            }
        }
        return defaultVal;
    }

    /**
     * Subclasses need to provide an implementation of this method, which returns the helper
     * used to post notifications for received push messages.
     */
    public abstract NotificationHelper getNotificationHelper(Context context);

    /**
     * Subclasses need to provide an implementation of this method, which allows mapping the
     * targetView from the push message to a string that indicates where in the app the push should
     * direct the user to
     */
    public abstract String getTargetView(String targetView);
}
