/*
 * Runs one-time process setup behind the three init overloads. Each overload calls initOnce, which
 * uses a flag under a lock so that only the first call does the work; later calls can only log
 * their trigger. Setup builds a CoreEnv, creates the action dispatcher, the logger and several
 * managers, and registers a power and battery receiver on the application context. On the first
 * install it also schedules background jobs and records APP_INSTALLED, and every setup run records
 * LIBRARY_INITIALIZED.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

/** class that manages one-time setup for the host app's process.
 */
public class Sdk {

    private static boolean initialized;
    // when set, each init call logs its trigger
    private static boolean logInitTrigger;

    // todo: check that context is not null?

    private static void initOnce(Context context, String tag) {
        synchronized (CmtService.class) { // grab some lock
            // The flag is set before the setup work runs, so a concurrent caller returns at once
            // rather than waiting for setup to finish.
            if (initialized) {
                return;
            }
            initialized = true;
        }

        //core init stuff
        CoreEnv coreEnv = new DefaultCoreEnv(context);

        // make sure the dispatcher exists early so its default handlers are registered
        RemoteActionDispatcher.get(coreEnv);

        CLog.init(context);
        CLog.i(tag, "init pid=" + android.os.Process.myPid());
        TrustKitManager.get(context, coreEnv.getConfiguration(), false);
        FilterEngineManager.getOrCreateEngine(context);
        PassiveManager.getInstance(context);
        BgTripDetector.getInstance(context);
        CmtLocationManager.get(coreEnv);
        // Implicit broadcasts that manifest receivers no longer get from API 26.
        IntentFilter osFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        osFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        osFilter.addAction(Intent.ACTION_BATTERY_LOW);
        osFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // Registered on the application context so the receiver is not tied to the lifetime of the
        // context passed in.
        context.getApplicationContext().registerReceiver(new OsStateChangeReceiver(), osFilter);

        // Defaults to true, so a store with no saved value counts as a first install.
        boolean SDK_FIRST_INSTALL = Sp.getPersisted(context).getBoolean("SDK_FIRST_INSTALL", true);
        if (SDK_FIRST_INSTALL) {
            CLog.v("Sdk", "SDK_FIRST_INSTALL");
            // apply writes asynchronously; the flag is cleared before jobs are scheduled and the
            // install event is recorded.
            coreEnv.getPersistedSp().edit().putBoolean("SDK_FIRST_INSTALL", false).apply();
            ServiceUtils.scheduleBackgroundJobs("Sdk", context);
            coreEnv.getEventsManager().record(DeviceEvent.APP_INSTALLED);
        }

        // Recorded once per process, on the first init call only.
        coreEnv.getEventsManager().record(DeviceEvent.LIBRARY_INITIALIZED);
    }

    public static void init(Context context, String tag, String trigger) {
        initOnce(context, tag);

        if (logInitTrigger) {
            CLog.i(tag + "-INIT", trigger == null ? "null trigger" : trigger);
        }
    }

    public static void init(Context context, String tag) {
        initOnce(context, tag);
        if (logInitTrigger) {
            CLog.i(tag + "-INIT", "null trigger");
        }

    }

    public static void init(Context context, String tag, Intent intent) {
        initOnce(context, tag);

        if (logInitTrigger) {
            // A null intent is logged as "null intent"; otherwise the intent is logged through
            // StringUtils.getString.
            CLog.i(tag + "-INIT", intent == null ? "null intent" : StringUtils.getString(intent));
        }
    }

    public static void shutdown() {
    }
}
