/*
 * Handles the end-of-standby alarm by calling exitStandby, and handles a user auth change by
 * cancelling the standby alarm when no valid user id comes with it. Null or other actions are only
 * logged.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StandbyModeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs on every broadcast, before any manager is fetched.
        Sdk.init(context, "StandbyModeReceiver", intent);

        String action = intent.getAction();
        if (action == null)
        {
            CLog.w("StandbyModeReceiver", "Received null action");
            return;
        }

        switch (action)
        {
            case "com.talvario.action.ACTION_STANDBY_MODE_ENDED":
                CLog.i("StandbyModeReceiver", "Standby mode ended");
                StandbyModeManager.get(context).exitStandby();
                break;

            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                long userId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1);
                // A missing extra defaults to -1, so a missing extra or any id of 0 or below
                // counts as signed out.
                boolean isAuthenticated = userId > 0;
                if (!isAuthenticated)
                {
                    StandbyModeManager.get(context).deregisterDevice();
                }
                break;

            default:
                CLog.w("StandbyModeReceiver", "Received unexpected action=" + action);
                break;
        }
    }
}
