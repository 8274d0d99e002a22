/*
 * Shared-preference keys and default values for device settings: the push token, a cached
 * gyroscope flag, four push-notification toggles and the display-language key. All four push
 * toggles and the gyroscope flag default to true.
 */
package com.talvario.sdk;

public class DeviceSettingsConstants {
    protected static final String PUSH_TOKEN = "push_token_local";

    protected static final String PREF_HAS_GYROSCOPE = "pref_has_gyroscope";
    protected static final Boolean PREF_HAS_GYROSCOPE_DEFAULT = true;

    protected static final String PREF_PUSH_NEW_BADGE_KEY = "pref_push_new_badge";
    protected static final String PREF_PUSH_FRIEND_REQUESTS_KEY = "pref_push_friend_requests";
    protected static final String PREF_PUSH_FRIEND_MESSAGES_KEY = "pref_push_friend_messages";
    protected static final String PREF_PUSH_NEW_RESULTS_KEY = "pref_push_new_results";

    protected static final boolean PREF_PUSH_NEW_BADGE_DEFAULT = true;
    protected static final boolean PREF_PUSH_FRIEND_REQUESTS_DEFAULT = true;
    protected static final boolean PREF_PUSH_FRIEND_MESSAGES_DEFAULT = true;
    protected static final boolean PREF_PUSH_NEW_RESULTS_DEFAULT = true;

    protected static final String DISPLAY_LOCALE = "DISPLAY_LOCALE";
}
