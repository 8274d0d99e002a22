/*
 * Keeps one Configuration for the process, built lazily from the first context given, and exposes
 * SDK settings read from the Sp prefs with fixed fallbacks. Config refreshes take two routes.
 * refresh and refreshConfig call ConfigFetcher directly, while requestConfigurationRefresh sends
 * the same two choices to AuthReceiver as a broadcast.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The process-wide Configuration, with the SDK's pref defaults and the config refresh requests.
 */
public class AppConfiguration extends Configuration {
    private static final String TAG = "AppConfiguration";

    /** Pref keys of the components read through InternalConfiguration.getComponentName. */
    public static final String TRIP_RECORDING_SERVICE = "component_trip_recording_service";
    public static final String ANOMALY_RECEIVER = "component_anomaly_receiver";
    public static final String NOTIFICATION_RECEIVER = "component_notification_receiver";
    public static final String NOTIFICATION_ACTIVITY = "component_notification_activity";

    public static final boolean PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT = false;
    public static final boolean PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;
    public static final boolean PREF_ENABLE_KEYSTORE_DEFAULT = true;
    public static final boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;
    public static final boolean PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT = true;
    public static final boolean PREF_RECORD_MAGNETOMETER_DEFAULT = false;
    public static final boolean PREF_RECORD_PRESSURE_DEFAULT = false;
    public static final boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;
    public static final boolean RECORD_BICYCLE_DEFAULT = false;

    /**
     * Built once, when the class loads, from the two-letter codes that Locale.getISOCountries
     * reports; the set cannot be modified.
     */
    public static final Set<String> ISO3166_ALPHA_2_CODES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Locale.getISOCountries())));

    /**
     * Null until the first getConfiguration(Context) call; both getters synchronize on the class
     * to read or set it.
     */
    private static AppConfiguration instance;

    private AppConfiguration(Context context) {
        super(context);
    }

    /**
     * Synchronized, so concurrent first calls still build one instance. The context of the first
     * call is the one kept, and later contexts are ignored.
     */
    public static synchronized Configuration getConfiguration(Context context) {
        if (instance == null) {
            instance = new AppConfiguration(context);
        }
        return instance;
    }

    /** Only after getConfiguration(Context) has built the instance, e.g. through Sdk.init. */
    public static synchronized AppConfiguration getConfiguration() {
        if (instance == null) {
            throw new IllegalStateException("getConfiguration(Context) must be called first");
        }
        return instance;
    }

    /**
     * putComponent writes the name under the NOTIFICATION_ACTIVITY key. apply updates the prefs in
     * memory at once and writes them to disk in the background.
     */
    public void setComponentNameForPushNotification(ComponentName name) {
        SharedPreferences.Editor editor = Sp.get().edit();
        putComponent(editor, NOTIFICATION_ACTIVITY, name);
        editor.apply();
    }

    public int getMinBatteryLevelToStartTrip() {
        // Falls back to 15, a default that is passed both as a number and as its text "15".
        return Sp.getPreferenceAsPositiveInteger(Sp.get(), 15, "min_battery_level_to_start_trip", "15");
    }

    /** Schedules a config fetch at once; see ConfigFetcher.scheduleConfigFetch. */
    static void refresh(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        CLog.i(TAG, "refresh periodic=" + startPeriodicFetch + " clearCache=" + clearCacheBeforeFetch);
        ConfigFetcher.getInstance(context).scheduleConfigFetch(startPeriodicFetch, clearCacheBeforeFetch);
    }

    /** Fetches the config again and applies it even when unchanged. */
    public static void refreshConfig(Context context) {
        // Passes startPeriodicFetch=false and clearCacheBeforeFetch=true to refresh.
        refresh(context, false, true);
    }

    /** Asks AuthReceiver to schedule the fetch. */
    static void requestConfigurationRefresh(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        // The intent names AuthReceiver's class, so Android delivers it only to that receiver.
        Intent intent = new Intent(context, AuthReceiver.class);
        intent.setAction("com.talvario.action.ACTION_FETCH_CONFIG");
        intent.putExtra("com.talvario.extra.EXTRA_START_PERIODIC_FETCH", startPeriodicFetch);
        intent.putExtra("com.talvario.extra.EXTRA_CLEAR_CACHE_BEFORE_FETCH", clearCacheBeforeFetch);
        context.sendBroadcast(intent);
    }

    public static boolean isPhoneTelematicsLoggingEnabled() {
        // Phone telematics and WiFi logging default to on, while location logging below defaults
        // to off.
        return getFlag("enable_phone_telematics_logging", true);
    }

    public static boolean isWiFiLoggingEnabled() {
        return getFlag("enable_wifi_logging", true);
    }

    /** Whether coordinates may appear in log lines. */
    public static boolean isLocationLoggingEnabled() {
        return getFlag("enable_location_logging", false);
    }

    /**
     * Shared by the three flag getters. When Sp.getBooleanPreference throws
     * IllegalArgumentException, the given default is returned and the exception never reaches the
     * caller.
     */
    private static boolean getFlag(String key, boolean defaultValue) {
        try {
            return Sp.getBooleanPreference(Sp.get(), key, defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
