/*
 * Handles two broadcast actions. A config-fetch request is forwarded to ConfigFetcher with two
 * boolean extras that default to false. An auth change reloads and refreshes the app
 * configuration. When signed in, it schedules sync work and announces permissions already held;
 * when signed out, it deregisters the device and rotates the log. Either way it then forwards the
 * same action and user id to three other receivers.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.util.PermissionUtils;

public class AuthReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.talvario.action.ACTION_FETCH_CONFIG":
                boolean clearCacheBeforeFetch =
                        intent.getBooleanExtra("com.talvario.extra.EXTRA_CLEAR_CACHE_BEFORE_FETCH", false);
                boolean startPeriodicFetch =
                        intent.getBooleanExtra("com.talvario.extra.EXTRA_START_PERIODIC_FETCH", false);
                ConfigFetcher.getInstance(context)
                        .scheduleConfigFetch(startPeriodicFetch, clearCacheBeforeFetch);
                break;
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                // A missing extra gives -1; only a positive id counts as signed in, so 0 is also
                // treated as signed out.
                long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1);
                boolean isAuth = shortUserId > 0;
                CLog.v("AuthReceiver", "isAuth=" + isAuth);
                AppConfiguration.getConfiguration(context);
                AppConfiguration.refresh(context, false, true);
                if (isAuth) {
                    Syncher.get(context).scheduleWork(true);
                    // notify clients of locationPermission availability if possible
                    LocalBroadcastManager localBroadcastManager =
                            LocalBroadcastManager.getInstance(context);

                    // These broadcasts go through LocalBroadcastManager, so only receivers
                    // registered with it in this process see them, and each is sent only when its
                    // permission is already granted.
                    if (PermissionUtils.hasMinimalLocationPermission(context)) {
                        localBroadcastManager.sendBroadcast(
                                new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
                        CLog.i("AuthReceiver", "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                    }
                    if (PermissionUtils.hasUserActivityPermissions(context)) {
                        localBroadcastManager.sendBroadcast(
                                new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED"));
                        CLog.i("AuthReceiver",
                                "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                    }
                } else {
                    DriveDb db = DriveDb.get(context);
                    db.deregisterDevice();
                    // CLog is initialized with the application context before the log is rotated.
                    CLog.init(context.getApplicationContext());
                    CLog.rotate(true);
                }

                // Each receiver gets an explicit Intent addressed by class, carrying the original
                // user id unchanged (including -1 or 0), so it can make its own signed-in
                // decision.
                Class[] receivers = {
                        StandbyModeReceiver.class, FleetScheduleReceiver.class,
                        BgTripReceiver.class};

                for (Class pClass : receivers) {
                    Intent i = new Intent(context, pClass);
                    i.setAction("com.talvario.action.ACTION_USER_AUTH_CHANGE");
                    i.putExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", shortUserId);
                    context.sendBroadcast(i);
                }

                break;
            default:
                // A null action returned silently above; any other unknown action is only logged.
                CLog.w("AuthReceiver", "Unhandled action " + intent.getAction());
        }
    }
}
