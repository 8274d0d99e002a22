/*
 * Keeps a timed standby mode whose end time lives in shared preferences under one key, so the key
 * being present means standby is on. setStandbyMinutes enters or leaves standby: it posts or
 * cancels the notification, arms or clears an end-of-standby alarm, records a device event and
 * broadcasts to UI listeners. When the alarm fires, StandbyModeReceiver calls exitStandby, which
 * removes the key and records an automatic exit. The constructor catches an end time that passed
 * without that alarm being handled.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

public class StandbyModeManager
{
    /**
     * Created lazily by get and shared across the process.
     */
    private static StandbyModeManager instance;

    private final CoreEnv env;
    private final NotificationDispatcher notifier;

    StandbyModeManager(CoreEnv env, NotificationDispatcher notificationDispatcher)
    {
        this.env = env;
        this.notifier = notificationDispatcher;

        long standbyEndTime = getStandbyEndTime();
        long now = System.currentTimeMillis();
        // Standby counts as missed only when it is more than 10 seconds past its end. With end
        // 1,000,000 and now 1,015,000, 1,005,000 > 1,000,000, so standby is left. A stored end of
        // 0 means no standby and is skipped.
        if (standbyEndTime > 0 && now - 10000 > standbyEndTime)
        {
            // the end-of-standby alarm was missed, so leave standby now
            CLog.w("StandbyModeManager", "Missed our wakeup alarm was=" + standbyEndTime + " now=" + now);
            // Goes through the full manual-exit path, so it also records a STANDBY_OFF event with
            // method "manual", cancels the notification and clears the alarm.
            setStandbyMinutes(0);
        }
    }

    private void scheduleAlarm(long timeMillis)
    {
        AlarmManager alarmManager = (AlarmManager) env.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        {
            CLog.e("StandbyModeManager", "Alarm manager does not exist");
            return;
        }

        Intent intent = new Intent(env.getContext(), StandbyModeReceiver.class);

        intent.setAction("com.talvario.action.ACTION_STANDBY_MODE_ENDED");
        // The same intent and request code 0 are used on every call, so each call matches any
        // alarm set earlier. FLAG_CANCEL_CURRENT replaces an existing PendingIntent of that
        // identity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(env.getContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first keeps at most one end-of-standby alarm. A time of 0 or less stops after
        // the cancel, which is how callers clear the alarm.
        alarmManager.cancel(pendingIntent);
        if (timeMillis > 0)
        {
            CLog.i("StandbyModeManager", "setAlarm for " + timeMillis);

            // RTC uses wall-clock time and does not wake a sleeping device, so delivery can be
            // late.
            alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
        }
        else
        {
            CLog.i("StandbyModeManager", "cleared alarm (if one existed)");
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized StandbyModeManager get(Context context)
    {
        if (instance == null)
        {
            instance = new StandbyModeManager(
                    new DefaultCoreEnv(context),
                    NotificationDispatcher.getInstance(context));
        }
        return instance;
    }

    void exitStandby()
    {
        long now = System.currentTimeMillis();
        long standbyEndTime = env.getSp().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
        CLog.i("StandbyModeManager", "exiting standby mode at " + now + ", supposed to exit at " + standbyEndTime);
        // This is only a warning: the key removal, exit event and broadcasts below still run.
        if (standbyEndTime == 0)
        {
            CLog.w("StandbyModeManager", "recordExit: did not think we were in standby mode");
        }
        env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();

        //log exit mode
        DeviceEventTuple tuple = createEventTuple(DeviceEvent.STANDBY_OFF, "automatic", null);
        // Recorded with method "automatic", which tells an alarm-driven exit apart from the
        // "manual" ones made in setStandbyMinutes.
        env.getEventsManager().record(tuple);

        notifier.cancelNotification(ServiceNotificationType.STANDBY_MODE);

        // notify UI listeners
        Intent uiIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        env.getLocalBroadcastManager().sendBroadcast(uiIntent);
    }

    public long getStandbyEndTime()
    {
        // Returns 0 when no standby is set, which the constructor's missed-alarm check relies on.
        return Sp.get().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
    }

    public boolean isInStandby()
    {
        // Key presence decides standby, not the stored value, so a past end time still reads as
        // standby until the key is removed.
        return Sp.get().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME");
    }

    public void setStandbyMinutes(int standbyDuration)
    {
        CLog.i("StandbyModeManager", "setStandbyMinutes duration=" + standbyDuration);
        DeviceEventTuple eventTuple;
        // Any positive minute count enters standby or resets its end; zero or a negative count
        // leaves it.
        if (standbyDuration > 0)
        {
            // The long literal makes the multiplication long, so large counts do not overflow int.
            // For example, 30 minutes gives 30 × 60000 = 1,800,000 ms after now.
            long end = Clock.now() + standbyDuration * 60000L;
            env.getSp().edit().putLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", end).apply();

            notifier.displayNotification(ServiceNotificationType.STANDBY_MODE, standbyDuration);

            scheduleAlarm(end);

            if (CmtService.isInDrive())
            {
                DriveDetectorType driveDetectorType = env.getConfiguration().getActiveDriveDetector();
                // Only a phone-only detector has its current trip ended here, by broadcasting a
                // STANDBY stop change; other detectors keep the trip.
                if (driveDetectorType == DriveDetectorType.PHONE_ONLY)
                {
                    StartStopTuple exit = StartStopTuple.getStop(DriveStartStopMethod.STANDBY);
                    Intent driveIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
                    driveIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", exit);
                    env.getLocalBroadcastManager().sendBroadcast(driveIntent);
                }
                else
                {
                    CLog.w("StandbyModeManager", "setStandbyMinutes not ending trip because " + driveDetectorType + " drive detector");
                }
            }

            //log enter mode
            eventTuple = createEventTuple(DeviceEvent.STANDBY_ON, "manual", end);

        }
        else
        {
            // The exit event is recorded only if standby was on, but the notification cancel and
            // alarm clear run either way.
            if (env.getSp().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME"))
            {
                env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
                //log exit mode
                eventTuple = createEventTuple(DeviceEvent.STANDBY_OFF, "manual", null);
            }
            else
            {
                eventTuple = null;
            }
            notifier.cancelNotification(ServiceNotificationType.STANDBY_MODE);
            scheduleAlarm(0);

        }

        if (eventTuple != null)
        {
            env.getEventsManager().record(eventTuple);
        }

        // Runs on both entry and exit, after the preferences have been changed.
        BgTripReceiver.bootstrap("StandbyModeManager", env.getContext());

        // notify UI listeners
        Intent uiIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        env.getLocalBroadcastManager().sendBroadcast(uiIntent);
    }

    /**
     * Builds the event payload: "method" is always set, and "end_ts" only when an end time is
     * given, as on entry.
     */
    DeviceEventTuple createEventTuple(DeviceEvent deviceEvent, String method, Long endTs)
    {
        Map<String, Object> event = new HashMap<>();
        event.put("method", method);
        if (endTs != null)
        {
            event.put("end_ts", endTs);
        }
        return new DeviceEventTuple(deviceEvent, event);
    }

    void deregisterDevice()
    {
        CLog.d("StandbyModeManager", "deregisterDevice");
        // Only the alarm is cleared; the stored end time and the notification stay as they are.
        scheduleAlarm(0); // cancel alarm
    }
}
