/*
 * Value object for one push notification: target view, URL, text and friend id from the message
 * data, plus the notification id that decides which notification it posts or replaces.
 */
package com.talvario.sdk;

import java.util.Map;

public class PushMessage {
    /**
     * Fixed notification ids, so a new push of the same kind replaces the earlier notification
     * instead of adding another.
     */
    public static final int NOTE_ID_FRIEND_REQUESTS = 45012;
    public static final int NOTE_ID_FRIEND_MESSAGES = 45013;
    public static final int NOTE_ID_NEW_FRIENDS = 45014;
    public static final int NOTE_ID_NEW_RESULTS = 45015;
    public static final int NOTE_ID_NEW_ACHIEVEMENTS = 45016;

    public static final int NOTE_ID_FB_CONNECT = 45017;

    public static final String NOTIFICATION_TARGET_FRIEND_ID = "com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID";
    public static final String NOTIFICATIION_OPEN_FB_DIALOG = "com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG";

    /**
     * The informational ids; NOTE_ID_FB_CONNECT is not part of this list.
     */
    public static final int[] INFO_NOTE_LIST = {
            NOTE_ID_FRIEND_REQUESTS,
            NOTE_ID_FRIEND_MESSAGES,
            NOTE_ID_NEW_FRIENDS,
            NOTE_ID_NEW_RESULTS,
            NOTE_ID_NEW_ACHIEVEMENTS
    };

    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetFriendId;
    /**
     * Not final: the push service builds the message with id 0 and then sets the id from the
     * collapse key or target view.
     */
    public int noteId;
    public Map<String, String> messageId;

    public PushMessage(String targetView, String targetUrl, String customText, int targetFriendId, int notificationId, Map<String, String> messageId) {
        this.targetView = targetView;
        this.targetUrl = targetUrl;
        this.customText = customText;
        this.targetFriendId = targetFriendId;
        this.noteId = notificationId;
        this.messageId = messageId;
    }

    /**
     * messageId is left out of the string.
     */
    @Override
    public String toString() {
        return "PushMessage [targetView=" + targetView + ", targetUrl="
                + targetUrl + ", customText=" + customText
                + ", targetFriendId=" + targetFriendId + ", noteId="
                + noteId + "]";
    }
}
