/*
 * Tracks whether a fleet user is in a standby period of the recording schedule, which is stored as
 * JSON in shared preferences, and arranges a recheck at the next period boundary.
 * getCurrentSchedule builds a FleetSchedule from the stored JSON and the current time. getSchedule
 * and isOffDuty load it once, lazily, while checkScheduleChange reloads it and compares it with
 * the cached value. On a change it re-arms an alarm and broadcasts the new schedule. The alarm's
 * PendingIntent targets FleetScheduleReceiver, which calls checkScheduleChange again, so each
 * changed boundary arms the next one. A separate 3-hour WorkManager job is scheduled and cancelled
 * on request.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Fleet recording schedule
 */
public class FleetScheduleManager {

    private static final String TAG = "FleetScheduleManager";
    private final Context context;
    private final AlarmManager alarmManager;
    private final Configuration configuration;
    /**
     * Cached result of getCurrentSchedule; null means no stored schedule or one that could not be
     * parsed.
     */
    private FleetSchedule schedule;
    private static FleetScheduleManager instance;
    // set to true the first time the schedule is loaded - if schedule == null
    // then we determine that there is no schedule.
    private boolean scheduleLoaded = false;

    private FleetScheduleManager(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            CLog.e(TAG, "Alarm manager does not exist");
        }
        configuration = AppConfiguration.getConfiguration(context);
    }

    public static synchronized FleetScheduleManager get(Context context) {
        if (instance == null) {
            instance = new FleetScheduleManager(context);
        }
        return instance;
    }

    /**
     * Resetting scheduleLoaded makes the next getSchedule or isOffDuty read preferences again. The
     * alarm is cancelled by building a matching PendingIntent.
     */
    synchronized void clearSchedule() {
        this.schedule = null;
        this.scheduleLoaded = false;
        // cancel the pending period end event
        PendingIntent broadcastIntent = createPeriodEndIntent();
        alarmManager.cancel(broadcastIntent);

    }

    synchronized void deregister() {
        CLog.d(TAG, "deregisterDevice");
        clearSchedule();
    }

    /**
     * The unique name and the tag are both TAG, so REPLACE keeps a single job and
     * cancelPeriodicWork's cancelAllWorkByTag removes it.
     */
    void schedulePeriodicCheck() {
        PeriodicWorkRequest updateWork = new PeriodicWorkRequest.Builder(FleetScheduleWorker.class,
                3, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag(TAG)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, updateWork);
    }


    /** doesn't load the schedule */
    void cancelPeriodicWork() {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(TAG);
    }

    public synchronized FleetSchedule getSchedule() {
        if (!configuration.isFleetUser()) {
            return null;
        }
        loadScheduleIfNeeded();
        return schedule;
    }

    synchronized void checkScheduleChange() {
        // load the saved schedule then compare - we may detect that something has changed
        FleetSchedule savedSchedule = this.schedule;
        // A change is found when null becomes non-null, or when a non-null schedule differs from
        // the new one, including becoming null; null to null counts as no change.
        this.schedule = getCurrentSchedule(Clock.now());
        CLog.d(TAG, "Checking for schedule change, previous=" + savedSchedule + " current=" + this.schedule);
        if ((savedSchedule == null && this.schedule != null)
                || (savedSchedule != null && !savedSchedule.equals(this.schedule))) {
            CLog.d(TAG, "Schedule change");
            setAlarm();
            LocalBroadcastManager.getInstance(context).sendBroadcast(FleetSchedule.toIntent(this.schedule));
            // Only a new schedule that is on duty wakes the service; a new standby period just
            // re-arms the alarm and broadcasts.
            if (!isOffDuty()) { // not in standby
                // send a broadcast to AutoStartReceiver to wake the service
                CLog.i(TAG, "waking Service because standby ended");
                Intent broadcastIntent = new Intent(context, AutoStartReceiver.class);
                broadcastIntent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
                context.sendBroadcast(broadcastIntent);
            }
        } else {
            CLog.d(TAG, "Current schedule did not change");
        }

    }

    /**
     * @return true if the user is not a fleet user or the current schedule is in standby;
     * loads the stored schedule if it has not been loaded yet.
     */
    public synchronized boolean isOffDuty() {
        if (!configuration.isFleetUser()) {
            return true;
        }
        loadScheduleIfNeeded();
        // A fleet user with no usable stored schedule counts as on duty.
        if (schedule == null) {
            return false;
        }
        return schedule.inStandby;
    }

    private void loadScheduleIfNeeded() {
        if (!scheduleLoaded) {
            this.schedule = getCurrentSchedule(Clock.now());
            scheduleLoaded = true;
        }
    }


    /**
     * Sets an alarm based on the current schedule to fire at schedule.endTime+5s.
     * No alarm is set if there is no schedule, no end time, or the time is in the past.
     */
    private void setAlarm() {
        PendingIntent broadcastIntent = createPeriodEndIntent();
        alarmManager.cancel(broadcastIntent);

        CLog.d(TAG, "setAlarm " + schedule);
        if (schedule == null || schedule.endTime == null) {
            return;
        }

        // Example: an endTime 60 s ahead gives delayMillis 65000. The 5-second margin puts the
        // recheck after the boundary, so getCurrentSchedule sees the next period. The wall-clock
        // delay is added to elapsedRealtime because the alarm uses the boot-relative clock.
        long delayMillis = schedule.endTime.getTime() - Clock.now() + 5000;
        if (delayMillis < 0) {
            CLog.w(TAG, "Cannot set alarm in the past " + delayMillis);
            return;
        }

        long atTime = SystemClock.elapsedRealtime() + delayMillis;

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, atTime, broadcastIntent);
    }

    @NonNull
    private PendingIntent createPeriodEndIntent() {
        Intent intent = new Intent(context, FleetScheduleReceiver.class);
        intent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return broadcastIntent;
    }

    /**
     * @param now current time
     */
    private FleetSchedule getCurrentSchedule(long now) {
        String recordingSchedJson = Sp.get().getString("RECORDING_SCHEDULE_JSON", null);
        if (recordingSchedJson == null) {
            CLog.d(TAG, "no recording schedule");
            return null;
        }
        try {
            Gson gson = GsonHelper.getGson();
            Type type = new TypeToken<RecordingSchedule>() {}.getType();
            RecordingSchedule recordingSchedule = gson.fromJson(recordingSchedJson, type);
            Date nowDate = new Date(now);
            for (RecordingSchedule.StandbyTime standbyTime : recordingSchedule.standbyTime) {
                if (nowDate.after(standbyTime.start) && nowDate.before(standbyTime.end)) {
                    return new FleetSchedule(true, standbyTime.end);
                }
                if (nowDate.before(standbyTime.start)) {
                    return new FleetSchedule(false, standbyTime.start);
                }
            }

            return new FleetSchedule(false, null);
        } catch (Exception e) {
            CLog.e(TAG, "getCurrentSchedule", e);
            return null;
        }
    }
}
