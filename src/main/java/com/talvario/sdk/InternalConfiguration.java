/*
 * Reads the SDK's tuning values one key at a time from a single SharedPreferences instance, taken
 * from Sp for the first context given. Each getter passes its key and a built-in default to one of
 * four private typed readers. The string reader turns a value stored under another type into the
 * default, and the two policy getters turn an unknown name into theirs. Every read goes to the
 * prefs at call time, so a newly stored value applies on the next call without rebuilding the
 * instance.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.util.Sp;

/**
 * The SDK's tuning values. Each is read from the Sp prefs, where the server's get_config map is
 * stored (see Configuration.setServerConfiguration), and falls back to the default here.
 */
public class InternalConfiguration {
    private static final String TAG = "InternalConfiguration";
    /**
     * Null until the first get(Context) call; nothing shown here ever clears it again.
     */
    private static InternalConfiguration instance;

    /**
     * Taken once from Sp for the first caller's context; every getter reads through it.
     */
    private final SharedPreferences mPrefs;

    private InternalConfiguration(Context context) {
        mPrefs = Sp.get(context);
    }

    /**
     * Synchronized, so concurrent first calls build one instance; contexts passed in later calls
     * are ignored.
     */
    public static synchronized InternalConfiguration get(Context context) {
        if (instance == null) {
            instance = new InternalConfiguration(context);
        }
        return instance;
    }

    /** Only after get(Context) has built the instance. */
    public static synchronized InternalConfiguration get() {
        if (instance == null) {
            throw new IllegalStateException("get(Context) must be called first");
        }
        return instance;
    }

    /** @param key one of the AppConfiguration component keys; null if none is stored */
    public ComponentName getComponentName(String key) {
        // Null when the key is missing or holds a value that is not a string.
        String name = getString(key, null);
        // unflattenFromString expects "package/class" text and returns null when the text has no
        // slash, so malformed text also yields null.
        return name == null ? null : ComponentName.unflattenFromString(name);
    }

    // uploads and downloads
    public String getAwsRegion() { return getString("aws_region", null); }
    public String getAwsToken() { return getString("aws_token", null); }
    public String getUploadsBucketName() { return getString("uploads_bucket_name", null); }
    public String getS3endpoint() { return getString("s3_endpoint", null); }
    public boolean onlyUploadViaProxy() { return getBoolean("only_upload_via_proxy", false); }
    public boolean isS3DownloadEnabled() { return getBoolean("s3_download_enabled", false); }
    /**
     * The default is 1024 × 1024 = 1,048,576.
     */
    public long getMaxTickUploadFileSize() { return getLong("max_tick_upload_file_size", 1024L * 1024L); }
    public boolean isDeleteTripAfterUpload() { return getBoolean("delete_trip_after_upload", false); }

    // network
    public int getMinFailureCountToBlockNetwork() { return getInt("min_failure_count_to_block_network", 5); }
    /**
     * Default 300 seconds, which is five minutes.
     */
    public long getMaxSecondsNetworkCanBeBlocked() { return getLong("max_seconds_network_can_be_blocked", 300L); }
    public boolean isFullHttpHeaderLoggingEnabled() { return getBoolean("full_http_header_logging", false); }
    public boolean isFullHttpBodyLoggingEnabled() { return getBoolean("full_http_body_logging", false); }
    public boolean isNetworkEnvLoggingEnabled() { return getBoolean("network_env_logging", false); }

    // service, detection and logging
    public long getMaxAppForegroundElapsed() { return getLong("max_app_foreground_elapsed_ms", 0L); }
    public int getBackgroundServiceMaxApi() { return getInt("background_service_max_api", 25); }
    public int getMaxRetainedDeviceEvents() { return getInt("max_retained_device_events", 100); }
    public boolean isBtAutoEnabled() { return getBoolean("bt_auto_enabled", false); }
    public boolean isDockedAutoEnabled() { return getBoolean("docked_auto_enabled", false); }
    /**
     * Of the boolean settings here, only this one and bluetooth_devices_logging default to true.
     */
    public boolean isStoringLocationLocallyEnabled() { return getBoolean("store_location_locally", true); }
    public boolean isLoggingRedundantDistractionEvents() { return getBoolean("log_redundant_distraction_events", false); }
    public boolean isBluetoothDevicesLoggingEnabled() { return getBoolean("bluetooth_devices_logging", true); }

    // GPS
    public long getGpsBurstDurationMs() { return getLong("gps_burst_duration_ms", 60_000L); }
    /**
     * The cool-off defaults to 300,000 ms (five minutes), five times the 60,000 ms default burst
     * above.
     */
    public long getGpsBurstCoolOffMillis() { return getLong("gps_burst_cool_off_ms", 300_000L); }
    /**
     * Default 1,000 ms, one sample a second.
     */
    public long getGpsBurstSampleIntervalMillis() { return getLong("gps_burst_sample_interval_ms", 1_000L); }
    /**
     * Defaults: 300 seconds (five minutes) of trip, and 50 for the coverage percentage below.
     */
    public int getGpsFailureMinTripDurationSec() { return getInt("gps_failure_min_trip_duration_sec", 300); }
    public int getGpsFailureCoveragePct() { return getInt("gps_failure_coverage_pct", 50); }

    // live tracking
    public boolean areAutomaticLocationUpdatesEnabled() { return getBoolean("automatic_location_updates", false); }
    /**
     * Default 10,000 ms, which is ten seconds.
     */
    public long getAutomaticLocationPostDelayPeriod() { return getLong("automatic_location_post_delay_ms", 10_000L); }
    public boolean isPhoneOnlyLiveTrackingEnabled() { return getBoolean("phone_only_live_tracking", false); }
    public boolean isTagLiveTrackingEnabled() { return getBoolean("tag_live_tracking", false); }

    // impacts
    public boolean isImpactAlertEnabled() { return getBoolean("impact_alert_enabled", false); }
    public boolean isPhoneImpactReportingEnabled() { return getBoolean("phone_impact_reporting", false); }
    public boolean getImpactAlertReportTicksMode() { return getBoolean("impact_alert_report_ticks", false); }
    /**
     * Default 60,000 ms, one minute. The timer extension and both buffer histories below default
     * to 30 seconds.
     */
    public long getImpactAlertLifespan() { return getLong("impact_alert_lifespan_ms", 60_000L); }
    public int getImpactTimerExtensionSeconds() { return getInt("impact_timer_extension_sec", 30); }
    public int getPhoneImpactBufferHistorySeconds() { return getInt("phone_impact_buffer_history_sec", 30); }
    public int getTagImpactBufferHistorySeconds() { return getInt("tag_impact_buffer_history_sec", 30); }

    public CrashDetectorAppNotificationPolicy getCrashDetectorClientNotificationPolicy() {
        String value = getString("crash_detector_app_notification_policy", null);
        // A missing value gives backend_verified_only. Otherwise valueOf needs the exact,
        // case-sensitive constant name.
        try {
            return value == null ? CrashDetectorAppNotificationPolicy.backend_verified_only
                    : CrashDetectorAppNotificationPolicy.valueOf(value);
        } catch (IllegalArgumentException e) {
            // A name valueOf rejects, for example one with different case, is logged and replaced
            // by the same default, so the caller never gets the exception.
            CLog.w(TAG, "unknown notification policy " + value);
            return CrashDetectorAppNotificationPolicy.backend_verified_only;
        }
    }

    public CrashDetectorSimultaneousCrashesPolicy getCrashDetectorSimultaneousCrashesPolicy() {
        String value = getString("crash_detector_simultaneous_crashes_policy", null);
        // Same pattern as the notification policy: a missing or unknown name gives
        // tag_impacts_preempt_phone_impacts.
        try {
            return value == null ? CrashDetectorSimultaneousCrashesPolicy.tag_impacts_preempt_phone_impacts
                    : CrashDetectorSimultaneousCrashesPolicy.valueOf(value);
        } catch (IllegalArgumentException e) {
            CLog.w(TAG, "unknown simultaneous crashes policy " + value);
            return CrashDetectorSimultaneousCrashesPolicy.tag_impacts_preempt_phone_impacts;
        }
    }

    // Bluetooth and tags
    public boolean isBt8Only() { return getBoolean("bt8_only", false); }
    public boolean isBt8ScanOnlyEnabled() { return getBoolean("bt8_scan_only", false); }
    public boolean isForceBtOnEnabled() { return getBoolean("force_bt_on", false); }
    public long getToggleBluetoothOnScanFailedIntervalMs() { return getLong("toggle_bt_on_scan_failed_interval_ms", 0L); }
    public int getTagActivationScanningTimeoutSec() { return getInt("tag_activation_scanning_timeout_sec", 10); }
    /**
     * Defaults: a keep-alive every 60,000 ms (one minute) and a connection timeout of 10,000 ms
     * (ten seconds).
     */
    public long getTagKeepAlivePeriod() { return getLong("tag_keep_alive_period_ms", 60_000L); }
    public long getTagConnectionTimeout() { return getLong("tag_connection_timeout_ms", 10_000L); }
    public int getMinConnectionPrioritySdk() { return getInt("min_connection_priority_sdk", 21); }
    /**
     * Defaults in seconds: 300 (five minutes) after a general failure and 3,600 (one hour) after a
     * server rejection, twelve times as long.
     */
    public int getTagBlacklistTimeGeneralFailureSeconds() { return getInt("tag_blacklist_general_failure_sec", 300); }
    public int getTagBlacklistTimeServerRejectionSeconds() { return getInt("tag_blacklist_server_rejection_sec", 3600); }
    /** Delays in ms before connecting to a seen tag; -1 never connects. */
    public long getTagConnectionDelayNotOnPolicy() { return getLong("tag_connection_delay_not_on_policy_ms", -1L); }
    /**
     * With the defaults, the primary driver waits 0 ms, a secondary driver 60,000 ms, and low
     * battery or no location 300,000 ms. The reset value defaults to 600,000 ms, ten minutes.
     */
    public long getTagConnectionDelayPrimaryDriver() { return getLong("tag_connection_delay_primary_driver_ms", 0L); }
    public long getTagConnectionDelaySecondaryDriver() { return getLong("tag_connection_delay_secondary_driver_ms", 60_000L); }
    public long getTagConnectionDelayLowBatteryOrNoLocation() { return getLong("tag_connection_delay_low_battery_ms", 300_000L); }
    public long getTagConnectionDelayResetMillis() { return getLong("tag_connection_delay_reset_ms", 600_000L); }

    private String getString(String key, String defaultValue) {
        try {
            // SharedPreferences.getString throws ClassCastException when the key holds another
            // type, such as a boolean, and that case returns the default.
            return mPrefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Delegates to Sp.getBooleanPreference, the same reader AppConfiguration's flag getters
        // use.
        return Sp.getBooleanPreference(mPrefs, key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        // Passes the default twice, as a number and as its decimal text, for example 5 and "5" for
        // min_failure_count_to_block_network.
        return Sp.getPreferenceAsInteger(mPrefs, defaultValue, key, String.valueOf(defaultValue));
    }

    private long getLong(String key, long defaultValue) {
        // Works like getInt but uses Sp's long reader, for example 300 and "300" for
        // max_seconds_network_can_be_blocked.
        return Sp.getPreferenceAsLong(mPrefs, defaultValue, key, String.valueOf(defaultValue));
    }
}
