/*
 * Reacts to boot, package replacement, reboot, shutdown and a fleet schedule action by starting or
 * restarting the trip recording service through ServiceManager. Each action is tested in a
 * separate if rather than an else chain. Package replacement therefore both reschedules background
 * jobs and, when running is desired, restarts the service.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvario.sdk.util.DebugUtils;

/**
 * Receives various "important" intents and responds by starting/stopping background services as necessary
 */

public class AutoStartReceiver extends BroadcastReceiver {

    /**
     * Stops the service, blocks the receiver thread for 1 s, then hands the triggering intent to
     * ServiceManager; an interrupt only cuts the wait short, and the start still happens.
     */
    private void restartService(Context context, Intent triggeringIntent, String reason) {
        CLog.i("AutoStartReceiver", "restartService: stopping");
        ServiceManager.getInstance(context).stopTripRecordingService();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e("AutoStartReceiver", e.toString());
        }
        CLog.i("AutoStartReceiver", "restartService: starting");
        startService(context, triggeringIntent, reason);
    }

    private void startService(Context context, Intent triggeringIntent, String reason) {
        CLog.i("AutoStartReceiver", "startService: " + reason);
        ServiceManager.getInstance(context)
                .handleIntent(triggeringIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sdk.init is called before any configuration is read from the environment.
        Sdk.init(context, "AutoStartReceiver", intent);
        CoreEnv env = new DefaultCoreEnv(context);

        String action = intent.getAction();
        CLog.v("AutoStartReceiver", "onReceive " + action);

        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            CLog.i("AutoStartReceiver", "ACTION_MY_PACKAGE_REPLACED, new version=" + env.getConfiguration().getAppVersion());
            ServiceUtils.scheduleBackgroundJobs("AutoStartReceiver", context);
        }

        // check if we need to start up the drive monitor
        boolean isRunningDesired = env.getConfiguration().isRunningServiceInForegroundPreferred()
                || (env.getConfiguration().isFleetUser()
                && !FleetScheduleManager.get(context).isOffDuty());

        // Running is desired for foreground-preferred setups or fleet users not off duty. Only
        // boot and package replacement consult it.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            CLog.w("AutoStartReceiver", "Device boot completed");
            // start up the driving monitor if running is desired
            if (isRunningDesired) {
                startService(context, intent, "boot");
            }
        }

        // Stopping first and then starting, rather than only starting, is done through
        // restartService; nothing happens when running is not desired.
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // need to explicitly kill the driving monitor first, then restart
            if (isRunningDesired) {
                CLog.i("AutoStartReceiver", "My package replaced");
                restartService(context, intent, "pkg_replaced");
                DebugUtils.toast(context, "AutoStartReceiver", "Restarted driving monitor after upgrade", false);
            }
        }

        // The end of a fleet schedule period starts the service without checking isRunningDesired.
        if (action.equals("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED")) {
            startService(context, intent, "fleet_onduty");
        }

        {
            // Reboot and shutdown are only logged; the service is not stopped here.
            if (action.equals(Intent.ACTION_REBOOT)) {
                CLog.w("AutoStartReceiver", "Device reboot");
            }

            // or maybe a shutdown
            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                CLog.w("AutoStartReceiver", "Device shutdown");
            }
        }
    }
}
