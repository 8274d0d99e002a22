/*
 * Starts, stops and periodically relaunches the trip-recording service through one shared
 * instance. handleIntent resolves the service component, makes the intent explicit and passes it
 * to launchTripRecordingService. That method refuses a background-mode cold start unless the app
 * is visible enough, arms ServiceWatchdog when the service is not yet running, and warns the user
 * if the app is background-restricted. A local-broadcast receiver stores the last time the app
 * came to the foreground. backstopServiceWakeup uses that timestamp and a persisted upgrade flag
 * to decide whether to relaunch the service.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;

// Responsibilities
// - launching/re-launching the trip-recording service (i.e. CmtService)
//
// If the service runs in background (Configuration.doesServiceRunInBackground()==true),
// then it will be launched via startService().
//
// Otherwise, it will be launched via startForegroundService (on O+) or startService (on <O)
//
class ServiceManager implements IntentHandler {
    /**
     * Key of a persisted boolean that backstopServiceWakeup reads and then removes, so each time
     * the flag is set it triggers at most one upgrade launch.
     */
    static String appUpgradedWakeupFlagKey = "APP_UPGRADED_WAKEUP_REQUIRED_FLAG";

    private final CoreEnv env;
    /**
     * Kept so that registerForegroundReceiver registers with the local broadcast manager only once
     * per instance.
     */
    private BroadcastReceiver foregroundReceiver;

    private static ServiceManager instance;

    /**
     * The first caller creates the instance and later arguments are ignored; the application
     * context is used so the singleton does not hold the caller's own context.
     */
    synchronized static ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(new DefaultCoreEnv(context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Shares the singleton with the Context overload, so this env is used only if no instance
     * exists yet.
     */
    synchronized static ServiceManager getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new ServiceManager(env);
        }
        return instance;
    }

    /**
     * Registration happens in the constructor, so each instance records foreground events from the
     * moment it is built.
     */
    ServiceManager(CoreEnv env) {
        this.env = env;
        registerForegroundReceiver();
    }

    /**
     * Reads the component from InternalConfiguration and returns null when none is configured;
     * each caller then returns without starting or stopping anything.
     */
    private ComponentName getTripRecordingComponent() {
        InternalConfiguration config = env.getInternalConfiguration();
        ComponentName ret = config.getComponentName(AppConfiguration.TRIP_RECORDING_SERVICE);
        if (ret == null) {
            CLog.e("ServiceManager", "Cannot find component name for Trip Recording Service");
            return null;
        }

        CLog.di("ServiceManager", "Trip Recording Service component", ret.toString());
        return ret;
    }

    private void registerForegroundReceiver() {
        if (foregroundReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            foregroundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    CLog.v("ServiceManager", "onEnterForeground");
                    recordAppForegrounded();
                }
            };
            env.getLocalBroadcastManager().registerReceiver(foregroundReceiver, filter);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Sdk.init runs before the component lookup, so it happens even when the launch is later
        // abandoned.
        Sdk.init(env.getContext(), "ServiceManager", intent);
        ComponentName component = getTripRecordingComponent();
        if (component == null) {
            return;
        }

        if (intent == null) {
            // no intent supplied: treat as a trip start
            intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        } else {
            CLog.v("ServiceManager", "startService " + intent);
        }
        // This mutates the caller's intent and makes it explicit, so it can only reach the
        // configured service.
        intent.setComponent(component);

        launchTripRecordingService(intent);
    }

    // like startService but will start service in foreground mode when appropriate
    private void launchTripRecordingService(Intent intent) {
        // Uses the same monitor as the synchronized backstopServiceWakeup, which reenters it
        // through handleIntent; the running check, watchdog arming and start call cannot
        // interleave between threads.
        synchronized (this) {
            boolean alreadyRunning = CmtService.isRunning();
            boolean runsInBackground = env.getConfiguration().doesServiceRunInBackground();

            AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
            // restrict this operation when app is background-ed
            if (!alreadyRunning && runsInBackground) {
                // The importance gate applies only to a cold start in background mode. The five
                // listed levels fall through to the launch, and any other level logs and returns
                // before the watchdog is armed.
                switch (appImportance) {
                    case FOREGROUND:
                    case FOREGROUND_SERVICE:
                    case VISIBLE:
                    case TOP_SLEEPING:
                    case PERCEPTIBLE:
                        break;
                    default:
                        // The raw process importance code is read only for the warning message.
                        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(appProcessInfo);
                        int importance = appProcessInfo.importance;
                        CLog.w("ServiceManager", "Cannot start service in background when appImportance is " + appImportance + " code=" + importance);
                        return;
                }
            }

            CLog.di("ServiceManager", "launch", intent + " already running=" + alreadyRunning + " appImportance=" + appImportance);

            // Request launch even if service already running
            if (!alreadyRunning) {
                // Add a watchdog timer to try to identify when the launch of
                // the trip recording service is failing
                ServiceWatchdog.getInstance(env.getContext()).requestLaunch();
            }

            // On API 26 and later in foreground mode, the service is started with
            // startForegroundService, and the platform then requires it to call startForeground
            // shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !runsInBackground) {
                env.getContext().startForegroundService(intent);
            } else {
                // On older versions of the OS, or if configuration states we should run in background,
                // just use startService
                env.getContext().startService(intent);
            }

            // A null result is treated as not restricted. When restricted, the notification is
            // shown after every start request, including when the service was already running.
            Boolean isBackgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
            CLog.d("ServiceManager", "isBackgroundRestricted=" + isBackgroundRestricted);
            if (isBackgroundRestricted != null && isBackgroundRestricted == true) {
                CLog.i("ServiceManager", "Notifying user background restricted");
                NotificationDispatcher.getInstance(env.getContext()).displayNotification(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
            }
        }
    }

    /**
     * Returns without doing anything when no component is configured; the watchdog is not touched
     * here.
     */
    public void stopTripRecordingService() {
        ComponentName component = getTripRecordingComponent();
        if (component == null) {
            return;
        }

        Intent intent = new Intent().setComponent(component);
        env.getContext().stopService(intent);
    }

    void recordAppForegrounded() {
        long now = System.currentTimeMillis();
        CLog.v("ServiceManager", "updateAppForegroundedMillis " + now);
        SharedPreferences sp = env.getPersistedSp();
        // Wall-clock milliseconds, written asynchronously with apply().
        sp.edit().putLong("APP_FOREGROUNDED_MILLIS", now).apply();
    }

    // call periodically to wake service when appropriate
    synchronized void backstopServiceWakeup() {
        boolean runningInBackground = env.getConfiguration().doesServiceRunInBackground();

        long now = System.currentTimeMillis();
        long lastAppForegroundedMillis = getLastAppForegroundedMillis();
        // Example: never foregrounded gives last=0, so elapsed equals now; with max=86400000,
        // last=1000 and now=90000000, elapsed=89999000 exceeds max and a launch follows.
        long elapsed = now - lastAppForegroundedMillis;

        long maxAppForegroundElapsed = env.getInternalConfiguration().getMaxAppForegroundElapsed();
        // if the configured maximum time since the app was last foregrounded has elapsed, start it up
        if (maxAppForegroundElapsed > 0 && elapsed > maxAppForegroundElapsed && !CmtService.isRunning() && !runningInBackground) {
            CLog.w("ServiceManager", "backstopServiceWakeup, fg elapsed " + elapsed + ">" + maxAppForegroundElapsed);
            Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            // The belief extra is 1 here and 2 on the upgrade path, so the two triggers arrive
            // distinguishable.
            intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            handleIntent(intent);
        } else {
            // normal case
            CLog.v("ServiceManager", "backstopServiceWakeup: skipping");
        }

        SharedPreferences sp = env.getPersistedSp();
        // Both launches can happen in one call, and the flag is cleared even when background mode
        // skips the launch.
        boolean appUpgradedWakeupRequired = sp.getBoolean(appUpgradedWakeupFlagKey, false);
        if (appUpgradedWakeupRequired) {
            if (!runningInBackground) {
                CLog.i("ServiceManager", "backstopServiceWakeup, app upgrade triggering service launch");
                Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
                handleIntent(intent);
            }
            sp.edit().remove(appUpgradedWakeupFlagKey).apply();
        }
    }

    /**
     * Returns 0 when no foreground time has ever been stored.
     */
    long getLastAppForegroundedMillis() {
        SharedPreferences sharedPreferences = env.getPersistedSp();
        long lastAppForegroundedMillis = sharedPreferences.getLong("APP_FOREGROUNDED_MILLIS", 0);
        CLog.v("ServiceManager", "getLastAppForegroundedMillis " + lastAppForegroundedMillis);
        return lastAppForegroundedMillis;
    }

}
