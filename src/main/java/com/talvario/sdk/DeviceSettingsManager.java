package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Manager which provides access to common settings, like whether or not the device
 * is allowed to receive push notifications.
 */
public class DeviceSettingsManager extends AbstractManager {

    DeviceSettingsManager(Model model) {
        super(model);
    }

    /**
     * Nothing is sent or queued while unauthenticated. Setters that already stored a value do not
     * retry from here.
     */
    private void scheduleSync() {
        if (!model.isAuthenticated()) {
            CLog.i("DeviceSettingsManager", "schedule: NOAUTH");
            return;
        }
        Syncher.get(model.getContext()).sendDeviceSettings(new SyncCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("DeviceSettingsManager", "schedule: finished needsReschedule=" + needsReschedule);
            }
        });
    }

    /**
     * Schedules a sync when either marker key is missing, or when the current language differs
     * from the stored one.
     */
    private void scheduleIfLocaleChanged() {
        boolean doSchedule = false;
        final String currentDisplayLanguage = StringUtils.getLanguage();
        final SharedPreferences sharedPref = Sp.get();
        if (!(sharedPref.contains(DeviceSettingsConstants.DISPLAY_LOCALE) &&
              sharedPref.contains("update_device_settings_scheduled"))) {
            doSchedule = true;
        }

        String preferredLocale = sharedPref.getString(DeviceSettingsConstants.DISPLAY_LOCALE, "");
        if (!currentDisplayLanguage.equals(preferredLocale)) {
            CLog.i("DeviceSettingsManager", "User changed language=" + currentDisplayLanguage);
            doSchedule = true;
        }

        if(doSchedule) {
            scheduleSync();


            // Note: we are storing this even if the schedule doesn't succeed
            final SharedPreferences.Editor sharedPrefEditor = Sp.get(model.getContext()).edit();
            sharedPrefEditor.putString(DeviceSettingsConstants.DISPLAY_LOCALE, StringUtils.getLanguage());
            sharedPrefEditor.putBoolean("update_device_settings_scheduled", true);
            sharedPrefEditor.apply();
        }
    }

    @Override
    void onStart() {
        super.onStart();
        // Locale changes are checked only for an authenticated user at start.
        if(!model.isAuthenticated()) {
            return;
        }

        scheduleIfLocaleChanged();
    }

    /**
     * Does this device have a gyroscope.
     */
    public boolean hasGyro() {
        // The sensor list is queried once, and afterwards the stored result is always returned,
        // even if hardware reporting changes.
        boolean ret;
        if (!Sp.get().contains(DeviceSettingsConstants.PREF_HAS_GYROSCOPE)) {
            SensorManager sensorManager = (SensorManager)model.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> gyros = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            ret = gyros != null && gyros.size() > 0;
            Sp.putSharedPreference(DeviceSettingsConstants.PREF_HAS_GYROSCOPE, ret, "DeviceSettingsManager");
        } else {
            ret = Sp.get().getBoolean(DeviceSettingsConstants.PREF_HAS_GYROSCOPE,
                    DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);
        }
        return ret;
    }

    /**
     * This device should receive notifications for new badges
     */
    public boolean isNotifyOnNewBadge() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_KEY,
                DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_DEFAULT);
    }

    /**
     * This device should receive notifications for new friend requests
     */
    public boolean isNotifyOnNewFriendRequests() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_KEY,
                DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_DEFAULT);
    }

    /**
     * This device should receive notifications for new messages
     */
    public boolean isNotifyOnNewMessages() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_KEY,
                DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_DEFAULT);
    }

    /**
     * This device should receive notifications for new results
     */
    public boolean isNotifyOnNewResults() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_KEY,
                DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_DEFAULT);
    }

    /**
     * Keep track of auth state
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        switch(authStateChange) {
            case AUTHENTICATED:
                //if pref_has_gyroscope is not stored yet, detect it now
                //so sync has a value to work with
                if(!Sp.get().contains(DeviceSettingsConstants.PREF_HAS_GYROSCOPE)) {
                    hasGyro();
                    scheduleSync();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Informs the service what the firebase id is for this device
     *
     * @param firebaseId - Firebase ID given to the app
     */
    public void setFirebaseId(String firebaseId) {
        // Unlike the notify setters, which store their value regardless of auth, the token is not
        // stored at all when unauthenticated.
        if (!model.isAuthenticated()) {
            CLog.w("DeviceSettingsManager", "setFirebaseId: NOAUTH");
            return;
        }
        boolean modified = Sp
                .putSharedPreference(DeviceSettingsConstants.PUSH_TOKEN, firebaseId, "DeviceSettingsManager");
        // A sync is requested only when putSharedPreference reports a change.
        if (modified) {
            CLog.i("DeviceSettingsManager", "setFirebaseId " + StringUtils.getShortenedString(firebaseId));
            scheduleSync();
        }
    }

    /**
     * Specifies when this device should receive notifications for new badges
     */
    public void setNotifyOnNewBadge(boolean notifyOnNewBadge) {

        boolean modified = Sp
                .putSharedPreference(DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_KEY, notifyOnNewBadge, "DeviceSettingsManager");
        if (modified) {
            scheduleSync();
        }
    }

    /**
     * Specifies when this device should receive notifications for new friend requests
     */
    public void setNotifyOnNewFriendRequests(boolean notifyOnNewFriendRequests) {
        boolean modified = Sp
                .putSharedPreference(DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_KEY, notifyOnNewFriendRequests, "DeviceSettingsManager");
        if (modified) {
            scheduleSync();
        }
    }

    /**
     * Specifies when this device should receive notifications for new messages
     */
    public void setNotifyOnNewMessages(boolean notifyOnNewMessages) {
        boolean modified = Sp
                .putSharedPreference(DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_KEY, notifyOnNewMessages, "DeviceSettingsManager");
        if (modified) {
            scheduleSync();
        }
    }

    /**
     * Specifies when this device should receive notifications for new results
     */
    public void setNotifyOnNewResults(boolean notifyOnNewResults) {
        boolean modified = Sp
                .putSharedPreference(DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_KEY, notifyOnNewResults, "DeviceSettingsManager");
        if (modified) {
            scheduleSync();
        }
    }
}
