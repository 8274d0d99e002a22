/*
 * Connects the SDK's background recording services to the app. While started, it listens for local
 * broadcasts and turns them into state values, which it posts on the event bus and passes to the
 * optional listener; its load methods compute the same states on demand. onStart registers the
 * receiver and pushes the current recording and battery state, and onStop unregisters it.
 * refreshTagAndStandby polls stored pending trips, may start an upload sync, and reports
 * trip-list, tag and standby state. The tag status manager is created lazily under the instance
 * lock, because the caller's thread and the worker threads started by the load methods may both
 * create it.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceRunningState;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TelematicsServiceListener;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TelematicsServiceManager extends AbstractManager {

    private static final String TAG = "TelematicsServiceManager";

    /**
     * Taken from the model configuration at construction and may be null, so every call through it
     * is guarded.
     */
    private final TelematicsServiceListener listener;
    /**
     * Created lazily, only on a refresh with a tag-based drive detector or when tag summaries are
     * loaded, so tag queries answer null or false until then.
     */
    private TagStatusManager tagStatusManager;
    private BroadcastReceiver receiver = null;
    /**
     * Lets unregisterLocalReceiver run safely when nothing is registered, such as a repeated
     * onStop.
     */
    private boolean receiverRegistered = false;
    private final TripListTracker tripListTracker = new TripListTracker();
    private final StandbyModeManager standbyModeManager;
    /**
     * Wall-clock milliseconds when pollDriveList last started a sync; 0 lets the first qualifying
     * poll sync at once.
     */
    private long lastPollTime = 0;
    /**
     * Monitor for every creation and read of tagStatusManager; it is the manager itself.
     */
    private final TelematicsServiceManager lock = this;

    void reset() {

    }

    TelematicsServiceManager(Model model) {
        super(model);
        this.listener = model.getModelConfig().getListener();
        standbyModeManager = StandbyModeManager.get(context);
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();

                // Each branch turns one filtered action into bus posts or listener calls; any
                // other action is only logged.
                if (act.equals("com.talvario.action.RECORDING_STATE_CHANGE")) {
                    RecordingLevel drivestate = intent
                            .getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                    dispatchRecordingLevel(drivestate);
                } else if (act.equals("action.ACTION_BATTERY_STATUS")) {
                    boolean ok = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);

                    // OK is posted only when recording is active.
                    BatteryState batteryState = BatteryState.OK;
                    // When recording is not active, power saver reported by either check gives
                    // POWER_SAVE, otherwise LOW; for example, not recording with power saver off
                    // gives LOW.
                    if (!ok) {
                        if (BatteryOptimizationUtils.isInPowerSave(TelematicsServiceManager.this.context) || isPowerSaveMode()) {
                            batteryState = BatteryState.POWER_SAVE;
                        } else {
                            batteryState = BatteryState.LOW;
                        }
                    }

                    // This path posts only to the bus and does not call the listener, unlike
                    // loadBatteryState.
                    BusProvider.getInstance().post(batteryState);
                } else if (act.equals("com.talvario.action.TAG_CONNECTED")) {
                    boolean connected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
                    String mac = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
                    // A false connected flag forces a null MAC, so a disconnect is reported even
                    // if the intent carries an address.
                    dispatchTagState(connected ? mac : null);
                } else if (act.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                    boolean isRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                    BusProvider.getInstance().post(isRunning ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
                } else if (act.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
                    ((AppModel)model).startHeartbeat();
                } else {
                    CLog.w(TAG, "Unhandled action " + act);
                }
            }
        };
    }

    private boolean isPowerSaveMode() {
        // PowerManager.isPowerSaveMode exists only from API 21, so older devices always report
        // power save as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    /**
     * Counts pending trips waiting for upload for over a minute and, if any, starts at most one
     * sync per minute while not driving and online. It then reports the pending list to the trip
     * manager, bus and listener, but only when the tracker sees a change.
     */
    private void pollDriveList() {
        // The latest stored end time is part of the change check, so identical trips with a newer
        // time are still reported.
        long lastUpdate = model.getTripManager().getStoredLatestMMEndTime();
        List<TripSummary> pendingTrips = DriveDb.get(context).getPendingDriveSummaries();
        if (null != pendingTrips && pendingTrips.size() > 0) {
            long now = new Date().getTime();
            int waitingTrips = 0;
            for (TripSummary trip : pendingTrips) {
                if (TripState.WAITING_FOR_UPLOAD == trip.tripState && null != trip.end && null != trip.end.ts) {
                    long tripEnded = trip.end.ts.getTime();
                    // Only trips ended more than 60 s ago count; with now = 100000, a trip ended
                    // at 70000 is skipped and one ended at 30000 is counted, while trips without
                    // an end timestamp are ignored.
                    if (tripEnded + 60000L < now) {
                        waitingTrips++;
                    }
                }
            }
            if (waitingTrips > 0) {
                // A poll within 60 s of the last started sync does nothing, so frequent refreshes
                // cannot launch overlapping syncs.
                if (now - lastPollTime > 60000L) {
                    if (!CmtService.isInDrive()) {
                        if( ConnectionManager.get(context).isNetworkAvailable() ) {
                            // need to guard against double sync by counting lastpoll interval
                            lastPollTime = now;
                            final int count = waitingTrips;
                            TickUploadCallback callback = new TickUploadCallback() {
                                @Override
                                public void finished(boolean needsReschedule) {
                                    CLog.w(TAG, "pollDriveList: sync " + count + " trips waiting, needsReschedule=" + needsReschedule);
                                    // When the sync finishes, further upload work is scheduled
                                    // with the reschedule flag reported by the uploader.
                                    TickUploader.get(context).scheduleTripUpload(needsReschedule);
                                }
                            };
                            TickUploader.get(context).sync(callback);
                            CLog.w(TAG, "pollDriveList: sync " + waitingTrips + " trips waiting");
                        }
                    }
                }
            }
        }
        // A null pending list is stored and returned as null, so nothing is reported for it.
        List<TripSummary> trips = tripListTracker.filterChanged(pendingTrips, lastUpdate);
        if (trips != null && trips.size() > 0) {
            // Trips are recorded only when they are kept after upload; the bus post and the
            // listener call happen either way.
            if (!InternalConfiguration.get(model.getContext()).isDeleteTripAfterUpload()) {
                model.getTripManager().recordDriveList(trips, -1L, "TelematicsServiceManager");
            }
            BusProvider.getInstance().post(TripListChange.LOCAL);

            if (listener != null) {
                listener.onTripListChanged(trips);
            }
        }
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.talvario.action.TAG_CONNECTED");
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        filter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
        filter.addAction("action.ACTION_BATTERY_STATUS");

        // The new receiver is kept in the field so unregisterLocalReceiver removes the same
        // instance.
        receiver = createReceiver();

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    private void unregisterLocalReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    void onStart() {
        // The receiver is registered before the current state is pushed, so changes broadcast
        // after this snapshot still arrive.
        super.onStart();

        CLog.i(TAG, "onStart");
        registerLocalReceiver();

        final StandbyModeManager standby = standbyModeManager;
        // A stored duration while not in standby is stale, so it is cleared both in
        // StandbyModeManager and in preferences.
        if (!standby.isInStandby() && getStandbyDurationMinutes() > 0) {
            setStandbyDurationMinutes(0);
        }
        dispatchRecordingLevel(CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW);
        loadBatteryState(null);

        // the app is moving to foreground, so start checking stillness
        StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.APP_FG);

        // This runs after the receiver is registered and the current state has been pushed.
        BgTripReceiver.poke( TAG, context);
    }

    @Override
    void onStop() {
        super.onStop();

        CLog.i(TAG, "onStop");

        unregisterLocalReceiver();
    }

    public void forceConfigRefresh() {
        AppConfiguration.refreshConfig(context);
    }

    /**
     * Trips are polled first. Tag state is then reported only for tag-based detectors, and the
     * standby end only while a duration is stored.
     */
    void refreshTagAndStandby() {
        pollDriveList(); // also issues onTripListChanged if applicable

        DriveDetectorType ddt = model.getConfiguration().getActiveDriveDetector();
        if (ddt == DriveDetectorType.TAG || ddt == DriveDetectorType.EXTERNAL_WITH_TAG) {
            synchronized (lock) {
                // only load tagstatusmanager if tag driver is active
                if (tagStatusManager == null) {
                    tagStatusManager = TagStatusManager.get(context);
                }
            }
            // Read outside the lock, once the block above has created the manager if needed.
            dispatchTagState(tagStatusManager.getConnectedTagMacAddress());
        }

        // With a null callback, the standby end goes only to the bus.
        if (getStandbyDurationMinutes() > 0) {
            dispatchStandbyEnd(null);
        }
    }

    public String getConnectedTagMacAddress() {
        synchronized (lock) {
            return tagStatusManager == null ? null : tagStatusManager.getConnectedTagMacAddress();
        }
    }

    public RecordingLevel getRecordingLevel() {
        return CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
    }

    public int getStandbyDurationMinutes() {
        // The default of 0 means no standby, which is also what a deleted preference reads as.
        return Sp.get().getInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", 0);
    }

    public long getTime() {
        return Clock.now();
    }

    public boolean isTagConnected() {
        synchronized (lock) {
            return tagStatusManager == null ? false : tagStatusManager.isConnected();
        }
    }

    /**
     * Same as the callback overload: posts to the bus and listener, with no callback.
     */
    public void loadBatteryState() {
        loadBatteryState(null);
    }

    public void loadOffDuty() {
        loadOffDuty(null);
    }

    public void loadStandbyEndTime() {
        loadStandbyEndTime(null);
    }

    public void loadTagSummaries() {
        loadTagSummaries(null);
    }

    public void onPause() {
        // Tells other local receivers that the app has left the foreground; onResume sends true.
        sendForegroundBroadcast(false);
    }

    public void onResume() {
        sendForegroundBroadcast(true);
    }

    /**
     * StandbyModeManager is always updated first; a value of 0 deletes the preference rather than
     * storing 0, and later reads still return 0.
     */
    public void setStandbyDurationMinutes(int minutes) {
        standbyModeManager.setStandbyMinutes(minutes);
        if (minutes == 0) {
            Sp.deleteSharedPreference("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "TelematicsServiceManager");
        } else {
            Sp.putSharedPreferenceInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", minutes, "TelematicsServiceManager");
        }
    }

    public void uploadDeviceLogs() {
        CLog.i(TAG, "uploadDeviceLogs");
        CLog.rotate(true);
    }


    /**
     * Remembers the last reported list and timestamp so that polls with no change are suppressed.
     */
    class TripListTracker {
        long lastTimestamp = -1;
        List<TripSummary> lastTrips;

        /**
         * Returns null when the timestamp and the trips both match the previous call, and
         * otherwise stores and returns the new list; for example, the same three trips at time
         * 1000 twice gives null the second time, and at 2000 they are returned again.
         */
        List<TripSummary> filterChanged(List<TripSummary> list, long timeStamp) {
            boolean referencesMatch = lastTimestamp == timeStamp && sameTrips(lastTrips, list);
            if (referencesMatch) {
                return null;
            } else {
                lastTrips = list;
                lastTimestamp = timeStamp;
                return list;
            }
        }

        /**
         * Compares trips in order with equals, and treats a null on either side as different, so
         * the first poll is never suppressed.
         */
        boolean sameTrips(List<TripSummary> first, List<TripSummary> second) {
            if (null == first || null == second) {
                return false;
            }
            if (first.size() != second.size()) {
                return false;
            }
            Iterator<TripSummary> fi = first.iterator();
            Iterator<TripSummary> si = second.iterator();

            while (fi.hasNext()) {
                TripSummary th = fi.next();
                // Cannot run past the end, because both lists have the same size.
                TripSummary sh = si.next();
                if (!th.equals(sh)) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * The standby end is read and dispatched on a new thread, not on the caller's thread.
     */
    public void loadStandbyEndTime(final Callback<StandbyEndDate> callback) {

        Thread t = new Thread(new StandbyEndTimeTask(callback));
        t.start();
    }

    class StandbyEndTimeTask implements Runnable {
        final Callback<StandbyEndDate> callback;

        public StandbyEndTimeTask(Callback<StandbyEndDate> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            dispatchStandbyEnd(callback);
        }
    }


    /**
     * Runs on the calling thread. The battery monitor decides OK or LOW, and power saver lowers
     * only OK to POWER_SAVE, so a low battery in power saver still reports LOW.
     */
    public void loadBatteryState(final Callback<BatteryState> callback) {

        BatteryState state = BatteryState.LOW;
        if (BatteryMonitor.get(getModel().getContext()).isBatteryOkToRecordDrive()) {
            state = BatteryState.OK;
        }

        if (state == BatteryState.OK && isPowerSaveMode()) {
            state = BatteryState.POWER_SAVE;
        }

        BusProvider.getInstance().post(state);

        if (null != callback) {
            callback.post(state);
        }

        if (listener != null) listener.onBatteryStateChange(state);
    }


    public void loadOffDuty(final Callback<DriverSchedule> callback) {
        // Unlike loadStandbyEndTime, this checks state before starting the worker thread.
        checkState();

        Thread t = new Thread(new OffDutyScheduleTask(callback));
        t.start();
    }


    class OffDutyScheduleTask implements Runnable {
        final Callback<DriverSchedule> callback;

        public OffDutyScheduleTask(Callback<DriverSchedule> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Queried on the worker thread, then posted to the bus before the callback is
            // delivered.
            DriverSchedule ret = FleetScheduleManager.get(context).isOffDuty() ? DriverSchedule.OFF_DUTY : DriverSchedule.ON_DUTY;
            BusProvider.getInstance().post(ret);
            deliverCallback(callback, ret);
        }
    }


    public void loadTagSummaries(final Callback<TagSummaries> callback) {
        checkState();

        Thread t = new Thread(new TagSummariesTask(callback));
        t.start();
    }

    class TagSummariesTask implements Runnable {
        private final Callback<TagSummaries> callback;

        public TagSummariesTask(Callback<TagSummaries> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Same lazy creation as refreshTagAndStandby; the lock stops two threads from each
            // creating a manager.
            synchronized (lock) {
                if (tagStatusManager == null) {
                    tagStatusManager = TagStatusManager.get(context);
                }
            }
            TagSummaries ret = new TagSummaries(tagStatusManager.getTagSummaryList());
            BusProvider.getInstance().post(ret);
            deliverCallback(callback, ret);
        }
    }


    /**
     * The bus post comes before the optional listener; both the receiver and onStart use this
     * path.
     */
    void dispatchRecordingLevel(RecordingLevel level) {
        BusProvider.getInstance().post(level);
        if (listener != null) listener.onRecordingLevelChanged(level);
    }

    void dispatchTagState(String connectedMac) {
        // A non-null MAC means connected and null means disconnected; the address itself is not
        // passed on.
        boolean active = connectedMac != null;
        TagStateChange change = active ? TagStateChange.CONNECTED : TagStateChange.DISCONNECTED;
        BusProvider.getInstance().post(change);
        if (listener != null) listener.onTagStateChange(change);
    }

    private void dispatchStandbyEnd(Callback<StandbyEndDate> callback) {
        // Reads through StandbyModeManager.get rather than the stored field.
        long time = StandbyModeManager.get(context).getStandbyEndTime();
        // An end time of 0 means standby is over, so the stored duration is cleared and later
        // refreshes stop dispatching standby ends.
        if (time == 0) {
            Sp.deleteSharedPreference("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "TelematicsServiceManager");
        }
        StandbyEndDate date = new StandbyEndDate(time);
        BusProvider.getInstance().post(date);
        deliverCallback(callback, date);
    }

    private void sendForegroundBroadcast(boolean isForeground) {
        Intent intent = new Intent("com.talvario.action.APP_FOREGROUND");

        intent.putExtra("com.talvario.extra.APP_FOREGROUND", isForeground);
        // Sent through LocalBroadcastManager, so it stays inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
