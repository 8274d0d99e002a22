/*
 * Counts started activities to tell when the app as a whole enters or leaves the foreground, and
 * tells the analytics manager at each change. A start that finds the count at zero logs entry and
 * then increments; a stop that finds the count at one logs exit and then decrements. The
 * changingConfigs flag is set on every stop and suppresses both events across a configuration
 * change, where the same screen stops and starts again. The other callbacks only log.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Listens to activity lifecycle callbacks to log when the app enters and exits the foreground.
 */
public class CmtActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities that are started but not yet stopped; it never goes below zero because a stop at
     * zero returns early.
     */
    private int activityCount;
    /**
     * Keeps the value from the most recent stop until the next stop, so the start that follows a
     * configuration-change stop still sees it as true.
     */
    private boolean changingConfigs;
    private AppAnalyticsManager analyticsManager;

    public CmtActivityLifecycleCallbacks(AppAnalyticsManager analyticsManager) {
        activityCount = 0;
        changingConfigs = false;
        this.analyticsManager = analyticsManager;
        CLog.i("CmtActivityLifecycleCallbacks", "Created CmtActivityLifecycleCallbacks");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s created", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s destroyed", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s paused", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s resumed", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfigs = activity.isChangingConfigurations();
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s stopped, %d activities already running, changing configs = %b", activity.getClass().getCanonicalName(), activityCount, changingConfigs));
        // Example: a lone activity stopped for rotation has count 1 and changingConfigs true, so
        // no exit is logged. The count then drops to 0, and the restart sees changingConfigs still
        // true, so no entry is logged either.
        if(activityCount == 1 && changingConfigs == false) {
            analyticsManager.logAppDidExitForeground();
        } else if(activityCount < 1) {
            CLog.i("CmtActivityLifecycleCallbacks", String.format("onActivityStopped called for activity %s even though current number of running activities is zero", activity.getClass().getCanonicalName()));
            // Skips the decrement so the count cannot turn negative.
            return;
        }
        activityCount--;
    }

    @Override
    public void onActivityStarted(Activity activity) {

        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s created, %d activities already running, changing configs = %b", activity.getClass().getCanonicalName(), activityCount, changingConfigs));
        if(activityCount == 0 && changingConfigs == false) {
            analyticsManager.logAppDidEnterForeground();
        }
        activityCount++;
    }
}
