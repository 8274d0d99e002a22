/*
 * Runs a periodic background check every 30 minutes, attempted only while the device reports
 * charging. When the main recording service is not active, the check wakes the SDK's background
 * trip detection and Bluetooth scanning. scheduleRecurring builds and enqueues the unique periodic
 * request. WorkManager later constructs the worker and calls doWork, which initialises the SDK and
 * exits early for an unauthenticated user or a running CmtService. Otherwise doWork fires a fixed
 * sequence of wake-up calls, and any exception ends the run as a failure.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.util.concurrent.TimeUnit;

public class BatteryChargingWorker extends Worker {
    /**
     * Kept so doWork can hand a Context to the SDK calls it makes.
     */
    Context appContext;
    public BatteryChargingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    static EnqueuedWorkRequest scheduleRecurring(Context context) {
        CLog.i("BatteryChargingWorker", "scheduleRecurring");

        // A 30-minute repeat interval; the charging constraint built below means WorkManager
        // attempts a run only while the device is charging.
        PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(BatteryChargingWorker.class, 30, TimeUnit.MINUTES);
        // The tag is the same string as the unique work name, so the request can be found by
        // either.
        requestBuilder.addTag("BatteryChargingWorker")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 20, TimeUnit.MINUTES);
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(true)
                .build();
        requestBuilder.setConstraints(constraints);
        PeriodicWorkRequest request = requestBuilder.build();

        // Note that if a pending job already exists, no replacement occurs.
        WorkManager workManager = WorkManager.getInstance(context);
        // With KEEP, an already scheduled job stays in place; the id returned in the
        // EnqueuedWorkRequest is then that of this new request, which was not enqueued.
        Operation operation = workManager.enqueueUniquePeriodicWork("BatteryChargingWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    @Override
    public Result doWork() {
        // Initialisation comes before any other SDK call, because WorkManager can invoke the
        // worker without the app's usual startup running first.
        Sdk.init(appContext, "BatteryChargingWorker");
        CLog.i("BatteryChargingWorker", "doWork");
        try {
            final CoreEnv env = new DefaultCoreEnv(appContext);

            if (!env.getUserManager().isAuthenticated()) {
                CLog.w("BatteryChargingWorker", "User is not authenticated");
                // Reported as success rather than failure, so an unauthenticated user simply waits
                // for the next period.
                return Result.success();
            }

            CLog.v("BatteryChargingWorker", "Checking services");
            ServiceManager serviceManager = ServiceManager.getInstance(env);
            ConfigTupleManager.getInstance(env).logConfig("BatteryChargingWorker");
            // The wake-up calls below are made only when CmtService is not already running.
            if (CmtService.isRunning()) {
                CLog.v("BatteryChargingWorker", "CmtService already running");
                return Result.success();
            }
            // Order of wake-ups: a bootstrap poke (BgTripReceiver skips it if one happened within
            // five minutes), a Bluetooth scan restart if elapsed, a service backstop wakeup, then
            // the distraction monitor's background event.
            BgTripReceiver.poke("BatteryChargingWorker", appContext);
            BtScanBootstraper.get(appContext).restartIfElapsed();
            serviceManager.backstopServiceWakeup();
            DistractionBtMonitor.getInstance(env).onBackgroundEvent();
            return Result.success();
        } catch (Exception e) {
            CLog.e("BatteryChargingWorker", e.getMessage(), e);
            // The exception is logged with its stack trace, and the run is reported to WorkManager
            // as failed.
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
