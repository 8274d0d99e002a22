package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.lang.reflect.Type;

/**
 * Base of the managers AppModel builds. A manager is started, i.e. registered on the bus, from
 * onStart until onStop. Loaded results reach their callbacks on the main thread.
 */
public abstract class AbstractManager {
    final Model model;
    final Context context;
    /** True while started. */
    boolean busRegistered = false;
    private long mLastTripCleanupMs = 0;

    AbstractManager(Model model) {
        this.model = model;
        this.context = model.getContext();
    }

    Model getModel() {
        return model;
    }

    private String tag() {
        return getClass().getSimpleName();
    }

    // lifecycle

    void onStart() {
        if (!busRegistered) {
            BusProvider.getInstance().register(this);
            busRegistered = true;
            CLog.v(tag(), "started");
        }
    }

    void onStop() {
        if (busRegistered) {
            BusProvider.getInstance().unregister(this);
            busRegistered = false;
            CLog.v(tag(), "stopped");
        }
    }

    /** Starts the manager; subclasses add what they refresh on start. */
    void refreshOnStart() {
        onStart();
    }

    /** Brings the manager back to its started state. */
    void reset() {
        onStart();
    }

    void cleanUp() {
        onStop();
    }

    /** Subclasses clean up their files here. */
    void startCleanup() {
        CLog.v(tag(), "startCleanup");
    }

    /**
     * At most once a day, deletes on a worker thread the trips older than the keep threshold
     * (pref number_days_to_keep_trip, 30 days).
     */
    void deleteOldTripsIfNeeded() {
        final long now = model.getTime();
        synchronized (this) {
            if (now - mLastTripCleanupMs < DateUtils.DAY_IN_MILLIS) {
                return;
            }
            mLastTripCleanupMs = now;
        }
        new Thread(() -> {
            int days = Sp.getPreferenceAsPositiveInteger(Sp.get(), 30, "number_days_to_keep_trip", "30");
            String[] args = {String.valueOf(now - days * DateUtils.DAY_IN_MILLIS)};
            try {
                int deleted = TripDbHelper.getDatabase(context).delete("trips", "start_ts < ?", args);
                if (deleted > 0) CLog.i(tag(), "deleted " + deleted + " old trips");
            } catch (Exception e) {
                CLog.e(tag(), "deleteOldTripsIfNeeded", e);
            }
        }).start();
    }

    // checks: each throws CmtRuntimeException on the caller's thread

    /** The app has given the API key and endpoint, so server calls can be made. */
    void checkReady() {
        Configuration c = model.getConfiguration();
        if (c == null || c.getApiKey() == null || c.getEndpoint() == null) {
            throw new CmtRuntimeException(tag() + ": SDK not configured with an API key and endpoint");
        }
    }

    /** Ready and started. */
    void checkStarted() {
        checkReady();
        if (!busRegistered) {
            throw new CmtRuntimeException(tag() + " is not started");
        }
    }

    /** Started, with a signed-in user. */
    void checkState() {
        if (!busRegistered) {
            throw new CmtRuntimeException(tag() + " is not started");
        }
        if (!model.isAuthenticated()) {
            throw new CmtRuntimeException(tag() + ": no authenticated user");
        }
    }

    /** Ready, with a signed-in user. */
    void checkPreconditions() {
        checkReady();
        if (!model.isAuthenticated()) {
            throw new CmtRuntimeException(tag() + ": no authenticated user");
        }
    }

    /** The UserManager holds a user id or secret; the server may still have revoked it. */
    void assertUserMightBeKnown() {
        if (!UserManager.get(context).isAuthenticated()) {
            throw new CmtRuntimeException(tag() + ": user is not known");
        }
    }

    /** Starts the manager if it is not started. */
    void ensureStarted() {
        if (!busRegistered) {
            CLog.w(tag(), "not started, starting");
            onStart();
        }
    }

    // result delivery: to the callback, if any, on the main thread

    <T> void deliverResult(final Callback<T> callback, final T result) {
        if (callback != null) {
            model.getMainHandler().post(() -> callback.post(result));
        }
    }

    <T> void deliverCallback(Callback<T> callback, T result) {
        deliverResult(callback, result);
    }

    <T> void invokeCallback(Callback<T> callback, T result) {
        deliverResult(callback, result);
    }

    <T> void notifyCallback(Callback<T> callback, T result) {
        deliverResult(callback, result);
    }

    <T> void postResult(Callback<T> callback, T result) {
        deliverResult(callback, result);
    }

    <T> void sendToCallback(Callback<T> callback, T result) {
        deliverResult(callback, result);
    }

    // JSON cache in the Sp prefs

    <T> void saveToJson(String tag, String key, T value, Type type) {
        try {
            Sp.get().edit().putString(key, GsonHelper.getGson().toJson(value, type)).apply();
        } catch (Exception e) {
            CLog.e(tag, "saveToJson " + key, e);
        }
    }

    /** null when nothing is stored; an unreadable value is removed. */
    Object loadFromJson(String tag, String key, Type type) {
        SharedPreferences prefs = Sp.get();
        try {
            String json = prefs.getString(key, null);
            return json == null ? null : GsonHelper.getGson().fromJson(json, type);
        } catch (Exception e) {
            CLog.e(tag, "loadFromJson " + key, e);
            prefs.edit().remove(key).apply();
            return null;
        }
    }
}
