/*
 * Downloads the server configuration, keeps the raw JSON in its own preferences file and applies
 * it only when the text differs from the cached copy. A change restarts Bluetooth scanning,
 * broadcasts a local configuration-changed intent and makes the connection manager reread its
 * settings. Fetch times and a restart flag in shared preferences drive isFetchDue.
 * scheduleConfigFetch queues the WorkManager jobs that run the fetch, either recurring or once.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

class ConfigFetcher {
    private static final String TAG = "ConfigFetcher";
    private static final String CONFIGURATION_FETCH_LAST_ATTEMPT_MS = "configuration_fetch_last_attempt_ms";
    private static final String CONFIGURATION_FETCH_LAST_MS = "configuration_fetch_last_ms";
    /**
     * Set on each successful fetch; while it is missing, isFetchDue always returns true.
     */
    private static final String RESTART_FLAG = "RESTART_FLAG";
    private static final String CACHED_CONFIG_PREFS = "cmt_sdk_cached_config";
    private static final String RAW_CONFIG_JSON = "RAW_CONFIG_JSON";
    private static final String CONFIG_FETCH_IS_REPEATING_KEY = "CONFIG_FETCH_IS_REPEATING_KEY";

    /**
     * Process-wide instance, built from the application context on first use.
     */
    private static ConfigFetcher instance;

    private final Context context;
    private final Configuration configuration;

    static synchronized ConfigFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFetcher(context.getApplicationContext(), AppConfiguration.getConfiguration(context));
        }
        return instance;
    }

    ConfigFetcher(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    ConfigFetchResult fetchConfig() {

        AppServerTask task = new AppServerGetConfigTask(context);
        NetworkResultStatus result = task.makeRequest();

        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = Sp.get(context).edit();
        // The attempt time is recorded for every outcome, and the finally block saves it.
        editor.putLong(CONFIGURATION_FETCH_LAST_ATTEMPT_MS, now);
        try {
            CLog.v(TAG, "config fetch result=" + result);
            if (result == NetworkResultStatus.SUCCESS) {
                CLog.v(TAG, "raw config " + task.getRawResponse());

                boolean isChanged;
                // Holds the instance lock so that comparing with the cache and applying the
                // configuration happen together when two fetches overlap.
                synchronized (this) {
                    isChanged = cacheConfig(task.getRawResponse());
                    if (isChanged) {
                        configuration.setServerConfiguration((HashMap) task.getResponse());
                    } else {
                        CLog.v(TAG, "config unchanged");
                    }
                }

                // These side effects run only after a real change, outside the lock.
                if (isChanged) {
                    CLog.i(TAG, "broadcasting ACTION_CONFIGURATION_CHANGED");
                    BtScanBootstraper.get(context).restart();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
                    ConnectionManager.get(context).readConfiguration();
                }

                // Also set when the response was empty or unchanged, so the 3-hour window restarts
                // from this fetch.
                editor.putBoolean(RESTART_FLAG, true);
                editor.putLong(CONFIGURATION_FETCH_LAST_MS, now);
                return new ConfigFetchResult(false, isChanged);
            } else if (task.getCode() >= 400 && task.getCode() < 500) {
                // client errors are not retried
                CLog.w(TAG, "server rejected get_config code=" + task.getCode());
                // Example: code 404 returns needsReschedule false, so no retry is requested.
                return new ConfigFetchResult(false, null);
            } else {
                CLog.v(TAG, "get_config failed code=" + task.getCode());
                // Example: a 503 or a request with no HTTP code lands here and asks for a retry.
                return new ConfigFetchResult(true, null);
            }
        } finally {
            // apply saves the attempt time on all three return paths, plus the success keys when
            // they were set.
            editor.apply();
        }
    }

    void clearRestartFlag() {
        Sp.get(context).edit().remove(RESTART_FLAG).apply();
    }

    /**
     * Example: with the last success 3h01m ago the gap exceeds 3 hours and a fetch is due. A
     * missing last-success time reads as 0, and Math.abs also treats a clock moved backwards as
     * elapsed time.
     */
    boolean isFetchDue() {
        return !Sp.get(context).contains(RESTART_FLAG) ||
                ((Math.abs(System.currentTimeMillis() -
                        Sp.get(context).getLong(CONFIGURATION_FETCH_LAST_MS, 0)) > TimeUnit.HOURS.toMillis(3)));
    }

    /**
     * After this the next successful fetch counts as changed, because no cached JSON is left to
     * match, and isFetchDue returns true because the last-success time is gone.
     */
    void clearCachedConfig() {
        SharedPreferences prefs = context.getSharedPreferences(CACHED_CONFIG_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(RAW_CONFIG_JSON)) {
            prefs.edit().remove(RAW_CONFIG_JSON).apply();
            CLog.i(TAG, "Cleared cached config");
        }
        Sp.get(context).edit().remove(CONFIGURATION_FETCH_LAST_MS).apply();
    }

    /**
     * Returns true, and stores the new text, only when json is non-null and differs from the
     * cached string; the comparison is on the exact text.
     */
    private boolean cacheConfig(String json) {
        SharedPreferences prefs = context.getSharedPreferences(CACHED_CONFIG_PREFS, Context.MODE_PRIVATE);
        String lastJson = prefs.getString(RAW_CONFIG_JSON, null);

        if (json == null) {
            CLog.e(TAG, "received empty config");
            return false;
        }

        if (lastJson != null && lastJson.equals(json)) {
            CLog.v(TAG, "cached config unchanged");
            return false;
        }

        CLog.v(TAG, "cached config changed old=" + lastJson + " new=" + json);
        prefs.edit().putString(RAW_CONFIG_JSON, json).apply();
        return true;
    }

    /**
     * Both paths run ConfigFetchWorker only with a network connection and back off exponentially
     * from 30 seconds; the input flag tells the worker which path queued it.
     */
    EnqueuedWorkRequest scheduleConfigFetch(boolean isRecurring, boolean clearBeforeFetch) {
        if (clearBeforeFetch) {
            clearCachedConfig();
        }

        if (isRecurring) {
            CLog.i(TAG, "scheduleRecurring. clearBeforeFetch=" + clearBeforeFetch);
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(ConfigFetchWorker.class, 4, TimeUnit.HOURS);
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
            builder.addTag(TAG);
            builder.setInputData(new Data.Builder().putBoolean(CONFIG_FETCH_IS_REPEATING_KEY, true).build());
            builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());

            PeriodicWorkRequest request = builder.build();
            // REPLACE swaps any existing 4-hour schedule for this one.
            Operation workRequest = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
            return new EnqueuedWorkRequest(request.getId(), workRequest);
        } else {
            CLog.i(TAG, "schedule. clearBeforeFetch=" + clearBeforeFetch);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ConfigFetchWorker.class);
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
            builder.addTag(TAG + "-once");
            builder.setInputData(new Data.Builder().putBoolean(CONFIG_FETCH_IS_REPEATING_KEY, false).build());
            builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());

            OneTimeWorkRequest request = builder.build();

            // KEEP leaves an already-pending one-time fetch in place instead of this request.
            Operation workRequest = WorkManager.getInstance(context).enqueueUniqueWork(
                    TAG + "-once", ExistingWorkPolicy.KEEP, request);
            return new EnqueuedWorkRequest(request.getId(), workRequest);
        }
    }
}
