/*
 * Stores and reads the SDK's settings through SharedPreferences reached by Sp. The constructor
 * calls Sp.get(mContext) before anything else, since every later read and write uses the
 * context-free Sp.get(). customizeService writes the app's key, endpoint, mode and component
 * names; setServerConfiguration copies the server map in entry by entry; getters fall back to
 * fixed defaults, a default enum or null when a value is missing or malformed. Changing the drive
 * detector or the client switch sends a local CONFIGURATION_CHANGED broadcast when Sp reports the
 * write.
 */
package com.talvario.sdk.types;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.core.R;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's settings. What the app gives in customizeService, the server's get_config map and the
 * switches are kept in the Sp prefs, so deauthorizeLocal clears them and re-applies the app's
 * part. The device id is kept in the persisted prefs and survives a log-out.
 */
public class Configuration {
    private static final String TAG = "Configuration";

    /**
     * These key strings are shared by setServerConfiguration entries and the getters, so renaming
     * one orphans whatever is already stored under the old name.
     */
    private static final String PREF_API_KEY = "api_key";
    private static final String PREF_ENDPOINT = "endpoint";
    private static final String PREF_RELEASE_MODE = "release_mode";
    private static final String PREF_APP_VERSION = "app_version";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_ACTIVE_DRIVE_DETECTOR = "active_drive_detector";
    private static final String PREF_ALLOWED_BY_CLIENT = "drive_detection_allowed_by_client";
    /** The server's kill switch, sent in the get_config map. */
    public static final String PREF_DRIVE_DETECTION_ENABLED = "drive_detection_enabled";
    private static final String PREF_FLEET_USER = "enable_off_duty_schedule";
    private static final String PREF_VALID_COUNTRIES = "valid_countries";
    private static final String PREF_TAG_COMPANY_IDS = "tag_company_ids";
    private static final String PREF_OVERRIDE_TAG_UUID = "override_tag_uuid";
    private static final String PREF_TAG_ENCRYPTION_MODE = "tag_encryption_mode";
    private static final String PREF_CUSTOM_DRIVE_ID = "enable_custom_drive_id";
    private static final String PREF_RECORD_BICYCLE = "record_bicycle";
    private static final String PREF_SVR = "svr_enabled";
    private static final String PREF_UPLOAD_WIFI_ONLY = "upload_wifi_only";
    private static final String PREF_SERVICE_IN_BACKGROUND = "service_runs_in_background";
    private static final String PREF_SERVICE_FOREGROUND = "user_preference_service_foreground";

    protected final Context mContext;
    private final String mAppVersion;

    protected Configuration(Context context) {
        // The application context is kept so a passed Activity is not held for as long as this
        // object lives.
        mContext = context.getApplicationContext();
        Sp.get(mContext);
        String version = null;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            CLog.w(TAG, "no package info " + e.getMessage());
        }
        // A missing package or versionName leaves the version as an empty string, never null.
        mAppVersion = version == null ? "" : version;
        reinitialize();
    }

    /** Writes again what the SDK itself derives, e.g. after the prefs were cleared. */
    public void reinitialize() {
        // Needed after deauthorizeLocal clears the prefs, since the version is otherwise written
        // only by the constructor.
        Sp.putSharedPreference(PREF_APP_VERSION, mAppVersion, TAG);
    }

    /**
     * Each call overwrites the key, endpoint and mode, and a null component name removes the
     * stored one rather than keeping the old value.
     */
    public void customizeService(ServiceConfiguration service) {
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putString(PREF_API_KEY, service.getCmtApiKey());
        editor.putString(PREF_ENDPOINT, service.getEndpoint());
        editor.putBoolean(PREF_RELEASE_MODE, service.isReleaseMode());
        putComponent(editor, AppConfiguration.TRIP_RECORDING_SERVICE, service.getTripRecordingService());
        putComponent(editor, AppConfiguration.ANOMALY_RECEIVER, service.getAnomalyReceiver());
        putComponent(editor, AppConfiguration.NOTIFICATION_RECEIVER, service.getAnomalyReceiver());
        editor.apply();
        CLog.i(TAG, "customizeService endpoint=" + service.getEndpoint());
    }

    protected static void putComponent(SharedPreferences.Editor editor, String key, ComponentName name) {
        if (name == null) {
            editor.remove(key);
        } else {
            // Stored in ComponentName's flattened "package/class" form.
            editor.putString(key, name.flattenToString());
        }
    }

    /** Stores the server's config; "true"/"false" become booleans, everything else stays text. */
    public void setServerConfiguration(Map<?, ?> config) {
        if (config == null) {
            return;
        }
        SharedPreferences.Editor editor = Sp.get().edit();
        for (Map.Entry<?, ?> entry : config.entrySet()) {
            // Entries with a null key are skipped.
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            if (value == null) {
                // A null value deletes the key, so the getter's default applies again.
                editor.remove(key);
            } else if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
        CLog.i(TAG, "setServerConfiguration keys=" + config.size());
    }

    public String getApiKey() {
        return getString(PREF_API_KEY);
    }

    public String getEndpoint() {
        return getString(PREF_ENDPOINT);
    }

    public boolean isReleaseMode() {
        // Unset means release mode, so toasts stay off until customizeService stores false.
        return getBoolean(PREF_RELEASE_MODE, true);
    }

    public boolean canShowToasts() {
        return !isReleaseMode();
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getSdkVersion() {
        return mContext.getString(R.string.sdk_version_tag);
    }

    /**
     * Synchronized so two first callers cannot each create and store a different UUID; the first
     * call generates one and every later call reads it back.
     */
    public synchronized String getDeviceID() {
        SharedPreferences persisted = Sp.getPersisted(mContext);
        String id = persisted.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            persisted.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    public DriveDetectorType getActiveDriveDetector() {
        // Matched by exact constant name with no case change, unlike the tag encryption mode;
        // unset or unknown text gives PHONE_ONLY.
        String name = getString(PREF_ACTIVE_DRIVE_DETECTOR);
        if (name != null) {
            try {
                return DriveDetectorType.valueOf(name);
            } catch (IllegalArgumentException e) {
                CLog.w(TAG, "unknown drive detector " + name);
            }
        }
        return DriveDetectorType.PHONE_ONLY;
    }

    public void setActiveDriveDetector(DriveDetectorType type) {
        // The broadcast goes out only when Sp.putSharedPreference returns true.
        if (Sp.putSharedPreference(PREF_ACTIVE_DRIVE_DETECTOR, type.name(), TAG)) {
            CLog.i(TAG, "setActiveDriveDetector " + type);
            notifyChanged();
        }
    }

    public boolean isDriveDetectionAllowedByClient() {
        return getBoolean(PREF_ALLOWED_BY_CLIENT, false);
    }

    public void setDriveDetectionAllowedByClient(boolean allowed, String who) {
        // Logged on every call, even when the write returns false and no broadcast follows.
        CLog.i(TAG, "setDriveDetectionAllowedByClient " + allowed + " by " + who);
        if (Sp.putSharedPreference(PREF_ALLOWED_BY_CLIENT, allowed, TAG)) {
            notifyChanged();
        }
    }

    /** True only once the server's get_config map has switched drive detection on. */
    public boolean isDriveDetectionAllowedByServer() {
        return getBoolean(PREF_DRIVE_DETECTION_ENABLED, false);
    }

    public boolean isFleetUser() {
        return getBoolean(PREF_FLEET_USER, false);
    }

    /** null when the server names no countries. */
    public Set<String> getValidCountries() {
        return Sp.getCsvPreferenceAsSetOfStrings(Sp.get(), PREF_VALID_COUNTRIES);
    }

    public List<Short> getTagCompanyIds() {
        return Sp.getCsvPreferenceAsListOfShorts(Sp.get(), PREF_TAG_COMPANY_IDS);
    }

    /** The UUID to scan for instead of the tag company UUIDs, from a hex string; null if unset. */
    public byte[] getOverrideTagUuid() {
        String hex = getString(PREF_OVERRIDE_TAG_UUID);
        if (hex == null) {
            return null;
        }
        // Dashes are removed first: "0A-1B" becomes "0A1B", four hex digits, while "ABC" has odd
        // length and "" or "-" end up empty, and all of these give null.
        hex = hex.replace("-", "");
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        try {
            return StringUtils.hexToBytes(hex);
        } catch (NumberFormatException e) {
            CLog.w(TAG, "bad override tag uuid " + hex);
            return null;
        }
    }

    public TagEncryptionMode getTagEncryptionMode() {
        String mode = getString(PREF_TAG_ENCRYPTION_MODE);
        if (mode != null) {
            try {
                // Upper-cased first, so "always" and "ALWAYS" both match; unset or unknown text
                // gives ALWAYS.
                return TagEncryptionMode.valueOf(mode.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                CLog.w(TAG, "unknown tag encryption mode " + mode);
            }
        }
        return TagEncryptionMode.ALWAYS;
    }

    public boolean isCustomDriveIdEnabled() {
        return getBoolean(PREF_CUSTOM_DRIVE_ID, false);
    }

    public boolean isRecordBicycleTrips() {
        return getBoolean(PREF_RECORD_BICYCLE, AppConfiguration.RECORD_BICYCLE_DEFAULT);
    }

    public boolean isSvrEnabled() {
        return getBoolean(PREF_SVR, false);
    }

    public boolean isUploadOnWifiOnly() {
        return getBoolean(PREF_UPLOAD_WIFI_ONLY, false);
    }

    /** True when the service runs without a foreground notification. */
    public boolean doesServiceRunInBackground() {
        return getBoolean(PREF_SERVICE_IN_BACKGROUND, false);
    }

    public boolean isUserPreferenceServiceForeground() {
        return getBoolean(PREF_SERVICE_FOREGROUND, false);
    }

    public boolean isRunningServiceInForegroundPreferred() {
        // Example: background false and user preference true give true; if the service runs in
        // background, the preference is ignored and the result is false.
        return !doesServiceRunInBackground() && isUserPreferenceServiceForeground();
    }

    private void notifyChanged() {
        // A local broadcast stays inside the app's own process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
    }

    private String getString(String key) {
        try {
            return Sp.get().getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return Sp.getBooleanPreference(Sp.get(), key, defaultValue);
    }
}
