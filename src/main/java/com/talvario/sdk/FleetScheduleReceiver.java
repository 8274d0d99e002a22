/*
 * Routes three broadcasts to the FleetScheduleManager singleton, first making sure the SDK is
 * started because the receiver may run while the app is closed. An auth change without a positive
 * short user id deregisters, which clears the cached schedule and the alarm. A schedule start/stop
 * starts or stops the 3-hour periodic check, and a stop also clears the schedule. A period-ended
 * broadcast, which the manager's alarm sends, rechecks the schedule.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles fleet recording schedule and user auth broadcasts.
 */
public class FleetScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = "FleetScheduleReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // init just in case the library is not initialised, i.e. app is closed
        Sdk.init(context, TAG, intent);
        String action = intent.getAction();
        if (action == null) {
            // nothing to do - shouldn't happen but just in case
            return;
        }
        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
        switch (action) {
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                // A missing extra defaults to -1, so it is treated as signed out, the same as 0.
                long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1L);
                if (shortUserId <= 0L) {
                    fleetScheduleManager.deregister();
                }
                break;
            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP":
                // A missing extra reads as false and is handled as a stop.
                boolean isStart = intent.getBooleanExtra(
                        "com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP", false);
                if (isStart) {
                    fleetScheduleManager.schedulePeriodicCheck();
                } else {
                    fleetScheduleManager.cancelPeriodicWork();
                    fleetScheduleManager.clearSchedule();
                }
                break;
            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED":
                fleetScheduleManager.checkScheduleChange();
                break;
            default:
                CLog.w(TAG, "Unhandled action " + intent.getAction());
        }

    }
}
