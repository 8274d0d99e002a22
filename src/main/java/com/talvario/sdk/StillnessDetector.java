/*
 * Tracks whether the device is still: idle reports switch stillness on, activity triggers switch
 * it off, and each real change is broadcast locally. setStill refuses stillness while the screen
 * is active, the service runs, a trip is active or an activity transition has been entered.
 * updateStill then applies a five-minute hold-off after the last change. Each switch to not-still
 * queues a WorkManager job that needs device idle, and a flag keeps it to one queued job at a
 * time. All state sits in one shared instance guarded by its monitor.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;

import java.util.concurrent.TimeUnit;

public class StillnessDetector
{
    /**
     * Names the source of a still or not-still report. Here only IDLE is used, by setStill; the
     * rest reach updateStill through setNotStill.
     */
    public enum Trigger
    {
        IDLE,
        GEOFENCE,
        BLUETOOTH,
        LOCATION_PROVIDER,
        POWER,
        USER_PRESENT,
        NETWORK,
        TAG_DISCONNECT,
        BT_AUTO,
        APP_FG,
        SCREEN_ON,
        SCREEN_OFF,
        USER_ACTIVITY,
        SERVICE_LAUNCH,
    }

    private static final String TAG = "StillnessDetector";

    /**
     * Minimum gap between the last recorded change and a switch to still.
     */
    static final long minStillMillis = TimeUnit.MINUTES.toMillis(5);
    private static StillnessDetector instance;

    private final Context context;
    private final PowerStateChecker screenMonitor;
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Starts not still with lastChangeTs at 0, so the first switch to still skips the hold-off.
     */
    private boolean still = false;
    private long lastChangeTs = 0;

    /**
     * Set when an idle job is queued and cleared only through setScheduled.
     */
    private boolean idleJobScheduled = false;

    private boolean inTransition = false;

    private Trigger trigger;

    StillnessDetector(Context context, PowerStateChecker screenMonitor, LocalBroadcastManager localBroadcastManager)
    {
        this.context = context;
        this.screenMonitor = screenMonitor;
        this.localBroadcastManager = localBroadcastManager;

        // Doze idle mode exists from API 23, so older devices register no idle receiver here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // listen for system doze events and treat entering idle mode as stillness
            IntentFilter deviceIdleIntentFilter = new IntentFilter();
            deviceIdleIntentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            context.registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Only entering idle is acted on; leaving idle does not make the device not
                    // still. The call goes through setStill, so doze still faces the screen,
                    // service, trip and transition checks.
                    if (powerManager.isDeviceIdleMode())
                    {
                        StillnessDetector.this.setStill();
                    }
                }
            }, deviceIdleIntentFilter);
        }
    }

    /**
     * Replaces the shared instance outright, which also lets a prepared detector be installed.
     */
    static synchronized void setInstance(StillnessDetector thing)
    {
        instance = thing;
    }

    protected static synchronized StillnessDetector get(Context context)
    {
        if (instance == null)
        {
            // The singleton holds the application context, so it does not keep a short-lived
            // component alive.
            context = context.getApplicationContext();
            PowerStateChecker screenMonitor = new PowerStateChecker(context);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            setInstance(new StillnessDetector(context, screenMonitor, localBroadcastManager));
        }

        return instance;
    }

    synchronized boolean isInTransition()
    {
        return inTransition;
    }

    synchronized boolean isStill()
    {
        return still;
    }

    EnqueuedWorkRequest scheduleIdleJob()
    {
        synchronized (this)
        {
            // The flag is checked and set under the lock, but the enqueue runs outside it, so a
            // second caller returns null instead of queueing again.
            if (idleJobScheduled)
            {
                CLog.i(TAG, "already scheduled");
                return null;
            }
            idleJobScheduled = true;
        }
        CLog.i(TAG, "schedule device idle");
        OneTimeWorkRequest request = buildIdleWorkRequest();
        // KEEP leaves any pending work under the same unique name in place, so the request built
        // here is dropped if one is already waiting.
        Operation operation = WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    protected void setNotStill(Trigger trigger)
    {
        updateStill(false, trigger);
    }

    protected void setStill()
    {
        // The checks run in this order, and the first one that holds only logs, leaving the state
        // unchanged.
        if (screenMonitor.isDeviceActive())
        {
            CLog.di(TAG, "IdleJob", "reported idle, but screen on");
        }
        else if (CmtService.isRunning())
        {
            CLog.di(TAG, "IdleJob", "reported idle, but service running");
        }
        else if (CmtService.isInDrive())
        {
            CLog.di(TAG, "IdleJob", "reported idle, but trip active");
        }
        else if (isInTransition())
        {
            CLog.di(TAG, "IdleJob", "reported idle, but in driving transition");
        }
        else
        {
            updateStill(true, Trigger.IDLE);
        }
    }

    synchronized void onUserActivityTransition(UserActivityTransition userActivityTransition)
    {
        // Any transition type other than ENTER clears the flag.
        inTransition = (userActivityTransition.transitionType == UserActivityTransitionType.ENTER);
    }

    private synchronized void updateStill(boolean newStill, Trigger newTrigger)
    {
        long now = Clock.now();
        boolean oldStill;
        long previousTs;
        Trigger previousTrigger;

        // State is copied and the decision below is made while holding the lock, so callers are
        // serialised.
        synchronized (this)
        {
            oldStill = still;
            previousTs = lastChangeTs;
            previousTrigger = this.trigger;
        }
        // A repeated report still moves lastChangeTs to now, so repeated not-still reports keep
        // pushing back the five-minute hold-off.
        if (oldStill == newStill)
        {
            if (!newTrigger.equals(previousTrigger))
            {
                CLog.i(TAG, "no change, remaining still=" + newStill + " trigger=" + newTrigger);
            }
            else
            {
                CLog.v(TAG, "no change, remaining still=" + newStill + " trigger=" + newTrigger);
            }

            synchronized (this)
            {
                this.trigger = newTrigger;
                lastChangeTs = now;
            }
            CLog.v(TAG, "no_change ts=" + lastChangeTs);
            return;
        }

        long diff = now - previousTs; // may be negative if the clock goes backwards
        CLog.v(TAG, "previousTs=" + previousTs + " " + diff + "<>" + minStillMillis);
        // Example: a last change at 1,000,000 ms and now at 1,200,000 give a diff of 200,000,
        // below 300,000, so still is refused and nothing is stored. A backwards clock gives a
        // negative diff, which is refused too.
        if (newStill && previousTs != 0 && diff < minStillMillis)
        {
            CLog.i(TAG, "skipping still for now, unstill " + (diff / 1000) + "s ago");
            return;
        }
        CLog.i(TAG, "still=" + newStill + " trigger=" + newTrigger);
        synchronized (this)
        {
            still = newStill;
            lastChangeTs = now;
            this.trigger = newTrigger;
        }
        Intent intent = new Intent("com.talvario.ACTION_USER_ACTIVITY_STILL");
        intent.putExtra("com.talvario.EXTRA_USER_ACTIVITY_STILL", newStill);
        localBroadcastManager.sendBroadcast(intent);

        // Leaving stillness asks for an idle job, and scheduleIdleJob does nothing if one is
        // already flagged.
        if (!newStill)
        {
            // not still, check again in future
            scheduleIdleJob();
        }
    }

    OneTimeWorkRequest buildIdleWorkRequest()
    {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PhoneIsIdleWorker.class);
        builder.addTag(TAG);
        // The worker runs only when the system reports the device idle.
        builder.setConstraints(new Constraints.Builder().setRequiresDeviceIdle(true).build());
        return builder.build();
    }

    /**
     * Sets or clears the flag that scheduleIdleJob checks before queueing.
     */
    synchronized void setScheduled(boolean b)
    {
        idleJobScheduled = b;
    }
}
