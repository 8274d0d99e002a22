package com.talvario.sdk;

import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {
    /**
     * Keys read from the "ump_data" JSON. device_id and short_user_id are added from the caller,
     * so together they make up messageIdKeys.
     */
    static final String[] messageDataKeys = new String[] {
            "sent_time_utc", "message_id", "message_type",
    };

    static final String[] messageIdKeys = new String[] {
            "short_user_id", "sent_time_utc",
            "message_id", "message_type", "device_id",
    };

    /**
     * Stops at the first missing key, and extras for keys earlier in messageIdKeys remain on the
     * intent. Null messageData adds nothing.
     */
    public static void addMessageIdToIntent(Intent intent, Map<String, String> messageData) {
        if (messageData == null) {
            return;
        }
        for (String field : messageIdKeys) {
            String value = messageData.get(field);
            if (value == null) {
                return;
            }
            intent.putExtra(field, value);
        }
    }

    /**
     * Get DeviceEventTuple from the push message data
     *
     * @param deviceEvent the device event to add
     * @param messageData data of the push message
     * @param deviceId the device id
     * @param shortUserId the short user id
     * @return a DeviceEventTuple
     */
    public static DeviceEventTuple getDeviceEventTupleFromMessageData(DeviceEvent deviceEvent,
            Map<String, String> messageData, String deviceId, long shortUserId) {
        if (messageData == null || deviceId == null) {
            return null;
        }
        Map<String, String> messageId = getMessageIdFromMessageData(messageData, deviceId, shortUserId);
        if (messageId == null) {
            // If we can't get the correct messageId map then return null
            return null;
        }
        return new DeviceEventTuple(deviceEvent, getObjectMapFromMessageId(messageId));
    }

    /**
     * Returns null unless all five messageIdKeys extras are present, so the result always has
     * every key.
     */
    public static Map<String, String> getMessageIdFromIntent(Intent intent) {
        Map<String, String> messageId = new HashMap<>();
        for (String field : messageIdKeys) {
            String value = intent.getStringExtra(field);
            if (value == null) {
                // If any of the required fields are missing then return
                return null;
            }
            messageId.put(field, value);
        }
        return messageId;
    }

    public static Map<String, String> getMessageIdFromMessageData(Map<String, String> messageData,
            String deviceId, long shortUserId) {
        // "ump_data" must hold a JSON object string. Malformed JSON makes Gson throw, and that is
        // not caught here.
        if (messageData == null || !messageData.containsKey("ump_data") || deviceId == null) {
            return null;
        }
        JsonObject mud =
                GsonHelper.getGson().fromJson(messageData.get("ump_data"), JsonObject.class);
        Map<String, String> messageId = new HashMap<>();
        for (String field : messageDataKeys) {
            if (mud.get(field) == null) {
                // If any of the required fields are missing then return
                return null;
            }
            // getAsString turns JSON numbers into text, e.g. 12 becomes "12".
            messageId.put(field, mud.get(field).getAsString());
        }
        messageId.put("device_id", deviceId);
        messageId.put("short_user_id", String.valueOf(shortUserId));
        return messageId;
    }

    /**
     * Get object map from the message id to include in the device event
     *
     * @param messageId The map to include in the device event
     * @return map to include in the device event.
     */
    public static Map<String, Object> getObjectMapFromMessageId(Map<String, String> messageId) {
        Map<String, Object> objectMap = new HashMap<>();
        // Expects all five keys with numeric values where parsed, as produced by the two
        // getMessageId methods. A non-numeric value throws NumberFormatException, and a message_id
        // beyond int range also throws.
        objectMap.put("short_user_id", Long.parseLong(messageId.get("short_user_id")));
        objectMap.put("sent_time_utc", Long.parseLong(messageId.get("sent_time_utc")));
        objectMap.put("message_id", Integer.parseInt(messageId.get("message_id")));
        objectMap.put("message_type", messageId.get("message_type"));
        objectMap.put("device_id", messageId.get("device_id"));
        return objectMap;
    }
}
