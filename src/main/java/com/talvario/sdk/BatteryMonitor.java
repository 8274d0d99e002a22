/*
 * Tracks the phone battery for the SDK by reading the sticky battery broadcast into a
 * BatteryTuple. From that reading it keeps a low-battery flag, decides whether the battery allows
 * recording a drive, and estimates the drain rate since unplugging. readBatteryTuple is the shared
 * entry point. Each read also updates the low flag and either stores or clears a reference point
 * (level and time) in shared preferences. checkBatteryOk and reportBatteryState build on that read
 * to record device events, show or cancel a suspension notification and broadcast the recording
 * status locally. getBatteryDrainRate reads the stored reference point, and one process-wide
 * instance is obtained through get.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BatteryMonitor {
    private static final String TAG = "BatteryMonitor";

    private final Context context;
    /**
     * Created lazily by the static synchronized get; the private constructor leaves get as the
     * only way to obtain an instance.
     */
    private static BatteryMonitor instance;
    /**
     * Starts false, so a first reading of "low" records DEVICE_LOW_BATTERY, while a first reading
     * of "not low" records nothing.
     */
    private Boolean phoneBatteryLow = false;
    /**
     * lastDriveOk and lastOkayState start null, so the first checkBatteryOk(true) call always
     * counts as a change and emits its events and broadcasts once.
     */
    private Boolean lastDriveOk = null;
    private Boolean lastOkayState = null;
    private final DeviceEventsManager eventsManager;

    // Makes read+write of the stored battery reference point atomic
    private final Object batteryLock = new Object();

    public static synchronized BatteryMonitor get(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context);
        }
        return instance;
    }


    private BatteryMonitor(Context context) {
        // Holds the application context, so the long-lived singleton does not keep an Activity or
        // Service context alive.
        this.context = context.getApplicationContext();
        this.eventsManager = DeviceEventsManager.getInstance(this.context);
    }

    void reportBatteryState() {
        final BatteryTuple battery = readBatteryTuple();
        // A null read or a level outside 0..100 is only logged; nothing is written or broadcast.
        if (battery != null && battery.level>=0 && battery.level<=100) {
            TupleWriter.writeBatteryTuple(battery);
            // Recording is allowed only when isTupleBatteryOk passes and power-save is off or
            // unknown (null); for example, level 80 unplugged with powerSave true gives false. The
            // status is broadcast on every call here, not only on a change.
            boolean ok = isTupleBatteryOk(battery) && ((battery.powerSave == null) || !battery.powerSave);
            CLog.v(TAG, "sending intent: batteryOk=" + ok);
            Intent i = new Intent("action.ACTION_BATTERY_STATUS");
            i.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", ok);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        } else {
            CLog.w(TAG, "ignoring bogus battery changed reading=" + battery);
        }
    }

    synchronized void setPhoneBatteryLow(boolean newVal) {
        // Only a real change is logged and recorded, so repeated identical readings create no
        // duplicate DEVICE_LOW_BATTERY or DEVICE_OKAY_BATTERY events.
        if (phoneBatteryLow == null || newVal != phoneBatteryLow) {
            CLog.i(TAG, "setPhoneBatteryLow " + phoneBatteryLow + "->" + newVal);
            eventsManager.record(new DeviceEventTuple(newVal ? DeviceEvent.DEVICE_LOW_BATTERY : DeviceEvent.DEVICE_OKAY_BATTERY));
            phoneBatteryLow = newVal;
        }
    }

    synchronized boolean isPhoneBatteryLow() {
        return phoneBatteryLow;
    }

    BatteryTuple readBatteryTuple() {
        // Power-save state is captured with the battery extras and stored in the tuple; callers
        // treat null as not in power save.
        final Boolean isPowerSave = BatteryOptimizationUtils.getIsPowerSaveMode(context);

        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
        // broadcast without subscribing; null means the state could not be read.
        Intent statusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (statusIntent == null) {
            CLog.w(TAG, "read: could not access battery state");
            return null;
        }

        // Missing extras default to 0 (false for present), so a partly filled intent yields zeros
        // rather than an error.
        int status = statusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int health = statusIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int plugged = statusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean present = statusIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = statusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int level = statusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        String technology = statusIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int temperature = statusIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = statusIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        boolean low = false;
        // Read through the singleton, which is this object, since instances come only from get.
        boolean prevLow = get(context).isPhoneBatteryLow(); // prev

        // On API 28+, when the intent carries EXTRA_BATTERY_LOW, the system's flag is taken as is
        // and any change is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && statusIntent.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)) {
            low = statusIntent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            if (prevLow != low) {
                CLog.w(TAG, "Battery intent reported battery_low=" + low);
                setPhoneBatteryLow(low);
            }
        } else if (prevLow && level > 15) {
            CLog.w(TAG, "Setting battery_low false. Level=" + level);
            low = false;
            setPhoneBatteryLow(false);
        } else {
            low = prevLow;
        }
        // the reference point is only kept while running on battery
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            discardBatteryPoint();
        else
            saveBatteryPoint(level);
        // The tuple carries the resolved low flag, so isTupleBatteryOk sees the same state kept in
        // phoneBatteryLow.
        return new BatteryTuple(level, health, plugged, scale, present, status, technology, temperature, voltage, low, isPowerSave);
    }

    /**
     * Returns an estimate of the phones battery drain rate in % / H since the last time the phone was unplugged
     *
     * @return the drain rate in % / H, -1 if it can't be calculated
     */
    protected double getBatteryDrainRate() {
        int batteryLevelReference = -1;
        long timeReference = -1;
        // Both keys are read under the lock, so a concurrent save or discard cannot pair the level
        // of one point with the time of another.
        synchronized (batteryLock) {
            batteryLevelReference = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            timeReference = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
        }
        if(batteryLevelReference == -1 || timeReference == -1) {
            CLog.di(TAG, "getBatteryDrainRate", "No valid reference point to calculate drain rate from");
            return -1.0;
        }
        // Requires at least one hour (3,600,000 ms) since the reference point was stored; a
        // younger point gives -1.
        if((Clock.now() - timeReference) < 3600000) {
            CLog.di(TAG, "getBatteryDrainRate", "Not enough time passed to calculate battery drain rate");
            return -1.0;
        }

        int plugged = -1;
        int level = -1;
        Intent statusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (statusIntent != null) {
            plugged = statusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            level = statusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        else {
            CLog.di(TAG, "getBatteryDrainRate", "rate: could not access battery state");
            return -1.0;
        }

        // While charging, the stored point would be discarded on the next read anyway, so no rate
        // is given.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            CLog.di(TAG, "getBatteryDrainRate", "cannot calculate battery drain rate when plugged in");
            return -1.0;
        }

        double levelDiff = level - batteryLevelReference;
        double timeDiff = (Clock.now() - timeReference);
        // A level above the reference, or a clock that moved backwards, gives -1 instead of a
        // negative or meaningless rate.
        if(levelDiff > 0 || timeDiff < 0) {
            return -1.0;
        }
        // Example: reference 80% stored two hours ago (7,200,000 ms) and 74% now. levelDiff is -6,
        // so the rate is 3,600,000 * 6 / 7,200,000 = 3.0 %/h, rounded half-up to four decimals.
        double batteryDrainRate = BigDecimal.valueOf( (-3600000*levelDiff)/timeDiff ).setScale(4, RoundingMode.HALF_UP).doubleValue();
        CLog.di(TAG, "getBatteryDrainRate", "Battery drain rate calculated to be "+ batteryDrainRate );

        return batteryDrainRate;
    }

    /**
     * Public check with no side effects: no events, notification or broadcasts, though the read
     * still updates the low flag and reference point.
     */
    public boolean isBatteryOkToRecordDrive() {
        return checkBatteryOk(false);
    }

    /**
     * Any non-zero plugged value, or a null tuple, counts as OK. Otherwise the low flag vetoes,
     * then the level is compared with the configured minimum; with a minimum of 20, level 19
     * unplugged gives false.
     */
    boolean isTupleBatteryOk(BatteryTuple battery) {
        if (battery == null)
            return true;
        if (battery.plugged != 0)
            return true;
        if (battery.low)
            return false;
        int minLevel = AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip();
        return battery.level >= minLevel;
    }

    /**
     * Like isTupleBatteryOk but ignores the low flag, so it reflects only the configured minimum
     * level.
     */
    boolean isLevelSufficient(BatteryTuple battery) {
        if (battery == null)
            return true;
        if (battery.plugged != 0)
            return true;
        int minLevel = AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip();
        return battery.level >= minLevel;
    }

    /**
     * Returns whether battery is ok to record a drive at the current time
     * @param sideEffect whether to make side effects as part of this call:
     *                   on a change, record the event tuples, update the notification,
     *                   send the status intent and record the battery tuple
     * */
    boolean checkBatteryOk(boolean sideEffect) {
        final BatteryTuple battery = readBatteryTuple();
        if (battery == null) { // can't rule it out
            return true;
        }

        // levelOk drives only the OKAY_BATTERY / LOW_BATTERY events; the drive decision below also
        // weighs the low flag and power-save.
        boolean levelOk = isLevelSufficient(battery);

        // The event is recorded, with the level in its extras, only when side effects are on and
        // the level verdict changed or this is the first such call.
        if (sideEffect && (lastOkayState == null || lastOkayState != levelOk)) {
            Map<String, Object> eventExtras = new HashMap<>();
            eventExtras.put("level", battery.level);
            eventsManager.record(
                    new DeviceEventTuple((levelOk ? DeviceEvent.OKAY_BATTERY : DeviceEvent.LOW_BATTERY),
                            eventExtras));
            lastOkayState = levelOk;
        }

        boolean tupleOk = isTupleBatteryOk(battery);
        boolean ok = tupleOk && ((battery.powerSave == null) || !battery.powerSave);

        if (sideEffect && (lastDriveOk == null || ok != lastDriveOk)) {
            CLog.i(TAG, "isBatteryOkToRecordDrive " + lastDriveOk + "->" + ok);
            // The notification follows tupleOk, not ok, so power-save alone changes the broadcast
            // status but cancels rather than shows the low-battery notification.
            if (!tupleOk) {
                NotificationDispatcher.getInstance(context)
                        .displayNotification(ServiceNotificationType.SUSPENDED_LOW_BATTERY, -1);

            } else {
                NotificationDispatcher.getInstance(context)
                        .cancelNotificationIfShown(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
            }
            Intent i = new Intent("action.ACTION_BATTERY_STATUS");
            i.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", ok);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            // Unlike reportBatteryState, the battery tuple is written here only when the drive
            // verdict changes.
            TupleWriter.writeBatteryTuple(battery);
            lastDriveOk = ok;

            // Sent after lastDriveOk is updated, so listeners reacting to it see the new state.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
        }

        return ok;
    }

    private void saveBatteryPoint(int level)
    {
        // The timestamp is taken before the lock is acquired.
        final long now = Clock.now();
        synchronized (batteryLock) {
            int batteryLevelReference = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long timeReference = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
            // An existing point is never overwritten, so the drain rate is measured from the
            // earliest reading since unplugging.
            if (batteryLevelReference == -1 || timeReference == -1) // we do not already have a point
            {
                CLog.di(TAG, "saveBatteryPoint", "Saving battery point at " + level + " at time: " + new Date(now));
                SharedPreferences.Editor e = Sp.get(context).edit();
                e.putInt("battery_state_since_last_unplugged", level);
                e.putLong("battery_epoch_timestamp_since_last_unplugged", now);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads under the lock see the new point.
                e.apply();
            }
        }
    }

    protected void discardBatteryPoint() {
        synchronized (batteryLock) {
            int batteryLevelReference = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long timeReference = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
            // Returns only if both keys are absent; if just one is present, both are removed.
            if (batteryLevelReference == -1 && timeReference == -1) { // we do not already have a point
                return;
            }

            CLog.di(TAG, "discardBatteryPoint", "Discarding existing battery point at level: " + batteryLevelReference + " at time: " + new Date(timeReference));
            SharedPreferences.Editor e = Sp.get(context).edit();
            e.remove("battery_state_since_last_unplugged");
            e.remove("battery_epoch_timestamp_since_last_unplugged");
            e.apply();
        }
    }

}
