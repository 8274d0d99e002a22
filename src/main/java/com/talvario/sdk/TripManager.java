/*
 * Keeps a local SQLite cache of trips and of per-trip labels, and syncs both with the server
 * through tasks run by the model's task scheduler. Downloaded trip lists are merged into the trips
 * table by recordDriveList. The load methods query that table on new threads and hand each result
 * both to the Otto bus and to an optional callback. Labels are written locally with a dirty flag,
 * pushed by SetDriveLabelsTask and later reset through clearDirtyLabels. Database work here and in
 * the geocode and download helpers synchronizes on one shared lock. Auth events and onResume call
 * startSync, and onStart runs cleanup only after a sync has begun.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MyStreaks;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.PolylineEncoding;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TimeZoneUtils;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides access to trip data and submits updates
 *
 */
public class TripManager extends AbstractManager {
    /**
     * Main trip table with one row per drive_id; the projection aliases drive_id to _id, so column
     * 0 of every trip cursor is the drive id.
     */
    private static final String TABLE = "trips";

    /**
     * The same object is passed to GeocodeManager and S3TripDownloader, so their database work and
     * this class's serialize on one monitor. Java monitors are reentrant, which lets locked code
     * here call other locked methods such as getTripState or getUserTransportationMode without
     * deadlocking.
     */
    private final Object lock = new Object();

    /**
     * The order of this projection is a contract. buildTripSummary, dumpDrivesTable and the
     * selections read columns by index into it (1 state, 2 start_ts, 5 end_ts, 18
     * tag_mac_address), so a new column has to be appended or every positional read shifts. A
     * state value of 0 is what the selections treat as complete.
     */
    private static final String[] TRIP_COLUMNS = new String[]{
            "drive_id as _id", // 0
            "state", // 1
            "start_ts", // 2
            "start_lat", // 3
            "start_lon", // 4
            "end_ts", // 5
            "end_lat", // 6
            "end_lon", // 7
            "star_rating", // 8
            "trip_distance", // 9
            "tz", // 10
            "processing_sequence", // 11
            "star_rating_accel", // 12
            "star_rating_brake", // 13
            "star_rating_turn", // 14
            "star_rating_speeding", // 15
            "star_rating_motion", // 16
            "night", // 17
            "tag_mac_address", // 18
            "primary_driver", // 19
            "passenger_star_rating", // 20
            "tag_only", // 21
            "classification_label", // 22
            "star_rating_night", // 23
            "star_rating_smoothness", // 24
            "star_rating_awareness", // 25
            "drive_score", // 26
            "passenger_score", // 27
            "stop_reason", // 28
            "star_rating_roads", // 29
            "start_geo_locality", // 30
            "start_geo_admin_area", // 31
            "start_geo_country_code", // 32
            "end_geo_locality", // 33
            "end_geo_admin_area", // 34
            "end_geo_country_code", // 35
        };

    /**
     * Used only by updateFactoid, which reads index 6 of this projection (star_rating_motion) as
     * the per-trip score for streaks.
     */
    private static final String[] TRIP_RATING_COLUMNS = new String[]{
            "drive_id as _id",
            "star_rating",
            "star_rating_accel",
            "star_rating_brake",
            "star_rating_turn",
            "star_rating_speeding",
            "star_rating_motion",
            "star_rating_night",
            "star_rating_smoothness",
            "star_rating_awareness",
            "drive_score",
        };

    /**
     * One row per drive_id holding mode, business flag and note, plus is_dirty. is_dirty marks
     * rows written by the public setters until clearDirtyLabels resets it.
     */
    private static final String LABELS_TABLE = "drive_labels";

    /**
     * getMinStartTime never lets the visible window reach further back than now minus this span.
     */
    private static final long DEFAULT_WINDOW_MILLIS = 7776000000L; // 90 days

    /**
     * Set by startSync once it has started the geocoder and downloader, and cleared by onStart
     * after it launches cleanup. So each sync start is followed by at most one cleanup pass, and
     * the next startSync starts the helpers again.
     */
    private boolean started = false;

    private GeocodeManager geocodeManager;
    /**
     * Its cleanup is started from onStart, and isDriveSyncing asks it whether drives remain to
     * download.
     */
    private S3TripDownloader driveSyncer;

    private VehicleTagsManager tagsManager;

    private final VehicleDb vehicleDb;

    /**
     * True when the last batch stored by recordDriveList held a trip still waiting for results.
     * pullPendingTripList pulls again in that case, and clearLocalData resets it.
     */
    private boolean pullPending = false;

    /* package */ TripManager(Model model) {
        super(model);
        tagsManager = new VehicleTagsManager(model);
        // The geocoder and downloader receive this class's lock so their table access cannot
        // interleave with the reads and writes here.
        geocodeManager = new GeocodeManager(model, lock);
        driveSyncer = new S3TripDownloader(model, lock);
        vehicleDb = VehicleDb.get(this.model.getContext());
    }

    /**
     * Removes trips whose start_ts is before the keep threshold. A threshold of 0 or less means no
     * service-manager time was available, and nothing is deleted.
     */
    private void deleteOldTrips() {
        // throw out all trip records that we don't want to keep anymore
        long lookback = getKeepThresholdTime();
        if (lookback <= 0) {
            return;
        }
        String[] selectionParams = new String[] {
                getKeepThresholdTime() + ""
        };
        int deleted;

        // The cached polylines of the rows about to go are removed first, while their drive ids
        // can still be read; after the delete those prefs entries could no longer be matched to a
        // row. Both steps hold the lock, so recordDriveList cannot add rows between the query and
        // the delete.
        synchronized (lock) {
            Cursor trips = null;
            try {
                trips = getDatabase().query(TABLE, new String[] {
                        "drive_id"
                }, TRIP_COLUMNS[2] + " < ?", selectionParams, null, null, null);

                SharedPreferences.Editor editor = getPolylinePrefs().edit();
                if (trips.moveToFirst()) {
                    do {
                        if (getPolylinePrefs().contains(trips.getString(0))) {
                            editor.remove(trips.getString(0));
                        }
                    } while (trips.moveToNext());
                }
                // apply updates the in-memory prefs at once and writes to disk in the background,
                // so this does not block while the lock is held.
                editor.apply();
            } finally {
                if (trips != null) {
                    trips.close();
                }
            }

            deleted = getDatabase().delete(TABLE, TRIP_COLUMNS[2] + " < ?", selectionParams);
        }
        if (deleted > 0) CLog.i("TripManager", "cleaning " + deleted + " trips from db");
    }
    
    /**
     * Sets hide=1 on unfinished trips (state not 0) that started more than a day before the end of
     * the newest processed driver trip, so trips stuck outside the complete state drop out of the
     * list. For example, if the last trip ended at 1,000,000,000 ms, non-complete rows with
     * start_ts below 913,600,000 are hidden. Nothing changes when there is no such trip or it has
     * no end time.
     */
    private void hideStaleTrips() {
        TripSummary lastTrip = getLastProcessedTrip();
        if (lastTrip == null || lastTrip.end == null || lastTrip.end.ts == null) return;
        
        // hide trips that are not complete, started more than a day before the last processed trip ended,
        // and are not already hidden
        long lookback = lastTrip.end.ts.getTime() - 86400000L; // 1d window
        
        ContentValues updateValues = new ContentValues();
        updateValues.put("hide", 1);

        synchronized (lock) {
            getDatabase().update(TABLE, updateValues, TRIP_COLUMNS[1] + "!=0 and " + TRIP_COLUMNS[2] + " < ? and " +
                    "hide" + " != 1", new String[]{lookback + ""});
        }
    }

    /**
     * Find the greatest end time of all mapmatched trips
     */
    private long getLatestMMEndTime() throws Exception {
        // -1 is returned when no complete trip lies inside the visible window; recordDriveList
        // only saves positive values, so an empty result never overwrites the stored time.
        long latestMMEndTime = -1;
        Cursor trips = null;
        synchronized (lock) {
            try {
                // Sorting by end_ts descending with limit 1 leaves a single row: the complete trip
                // that ended last among those starting after getMinStartTime.
                trips = getDatabase().query(TABLE, new String[]{"drive_id", TRIP_COLUMNS[5]},
                        TRIP_COLUMNS[2] + ">? and " + // minimum start time
                                TRIP_COLUMNS[1] + "=0", // state=complete
                        getMinStartTimeArgs(), null, null, TRIP_COLUMNS[5] + " desc", "1");
                if (trips.getCount() == 0) {
                    CLog.w("TripManager", "getLatestMMEndTime no trips in MM table");
                } else {
                    trips.moveToNext();
                    trips.getString(0);
                    latestMMEndTime = trips.getLong(1);
                }
            } finally {
                if (trips != null) {
                    trips.close();
                }
            }
        }
        return latestMMEndTime;
    }

    /**
     * Wipes both tables and all cached polylines after deregistration. Each table delete has its
     * own try, so a failure on one is logged and the other table is still cleared.
     */
    private void clearLocalData() {
        pullPending = false;

        String[] tables = new String[] {TABLE, LABELS_TABLE};
        for (String table : tables) {
            try {
                synchronized (lock) {
                    getDatabase().delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w("TripManager", e.getMessage());
            }
        }

        SharedPreferences.Editor editor = getPolylinePrefs().edit();
        editor.clear();
        editor.apply();
    }
    
    /**
     * Returns the service manager's clock minus the configured days to keep
     * ("number_days_to_keep_trip", 30 by default). For example, 30 days subtracts 2,592,000,000
     * ms; the long literals keep that product from overflowing int. A result of 0 means unknown,
     * which turns off both deletion and the too-old check in recordDriveList.
     */
    private long getKeepThresholdTime() {
        // number of days of data that we should be keeping
        int days = Sp.getPreferenceAsPositiveInteger(Sp.get(), 30, "number_days_to_keep_trip", "30");
        if (model.getServiceManager() != null) {
            return model.getServiceManager().getTime() - (1000L * 60L * 60L * 24L * days);
        }
        return 0;
    }

    /**
     * Walks complete, visible trips newest first and returns the first whose effective label is
     * DRIVER and that is not tag-only, so passenger trips and tag-only records never count as the
     * latest trip. Returns null when none match or the query throws.
     */
    private ProcessedTripSummary getLastProcessedTrip() {
        Cursor trips = null;
        ProcessedTripSummary lastTrip = null;
        synchronized (lock) {
            try {
                trips = queryTripCursor(null, 0, true);

                if (trips.getCount() != 0) {
                    while (trips.moveToNext()) {
                        ProcessedTripSummary trip = buildTripSummary(trips);
                        if (getEffectiveLabel(trip) == UserTransportationMode.DRIVER && !trip.tagOnly) {
                            lastTrip = trip;
                            break;
                        }
                    }
                } else {
                    trips.close();
                }
            } catch (Exception e) {
                CLog.e("TripManager", "getLastProcessedTrip " + e.getMessage());
            } finally {
                if (trips != null) {
                    trips.close();
                }
            }
        }
        return lastTrip;
    }
    
    /**
     * Loads the visible trips, optionally filtered by tag MAC address, and posts them on the bus
     */
    private class TripListTask implements Runnable {
        final String driveId;
        final Callback<TripList> callback;

        TripListTask(String driveId, Callback<TripList> callback) {
            this.driveId = driveId;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<TripSummary> trips = new ArrayList<>();

            // Only the cursor walk holds the lock; posting and callback delivery happen after it
            // is released, so subscribers do not keep other threads waiting on the table.
            synchronized (lock) {
                Cursor cursor = null;
                try {
                    // Trips
                    cursor = queryTrips(driveId);
                    while (cursor.moveToNext()) {
                        TripSummary trip = buildTripSummary(cursor);
                        trips.add(trip);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            TripList list = new TripList(trips, driveId);
            BusProvider.getInstance().post(list);
            deliverResult(callback, list);
        }
    }
    
    /**
     * Returns the lower bound on start_ts for visible trips: the later of now minus 90 days and
     * the policy effective date, and the policy date counts only once it has passed. Examples: a
     * policy date 30 days ago returns that date; a date 120 days ago, tomorrow, or unset (0)
     * returns now minus 90 days.
     */
    private long getMinStartTime() {
        // option to ignore all trips received before TRIP_LIST_POLICY_EFFECTIVE_DATE
        long policyEffectiveDateMs = Sp.get().getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", 0);
        long now = System.currentTimeMillis();
        boolean policyEffective = now > policyEffectiveDateMs;
        // Logs only when the key exists and the effective state differs from the one last logged.
        // The getBoolean default is the opposite of the current state, so the first check after
        // setPolicyEffectiveDate removes the flag always logs, and the saved flag then suppresses
        // repeats until the date passes.
        if(Sp.get().contains("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE") && Sp.get().getBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED", !policyEffective) != policyEffective) {
            CLog.i("TripManager", "User effective_date has " + ((policyEffective)?"passed":"not passed") + ". effective_date is set to " + TimeZoneUtils.ISO_8610_DateFormat.format(new Date(policyEffectiveDateMs)));
            Sp.get().edit().putBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED", policyEffective).apply();
        }
        long defaultStartTime = now - DEFAULT_WINDOW_MILLIS;
        if(policyEffectiveDateMs <= 0) return defaultStartTime;
        if(now < policyEffectiveDateMs) return defaultStartTime;
        if(policyEffectiveDateMs < defaultStartTime) return defaultStartTime;
        return policyEffectiveDateMs;
    }
    
    private String[] getMinStartTimeArgs() {
        return new String[]{getMinStartTime() + ""};
    }

    /**
     * Logs every row with hide=0 without applying the start-time bound in the query. vis reports
     * whether the row's start_ts passes the bound the list queries use. Errors are logged, not
     * thrown.
     */
    public void dumpDrivesTable() {
        long minTs = getMinStartTime();
        CLog.i("TripManager", "minStartTime="+minTs);
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().query(TABLE, TRIP_COLUMNS, "hide" + "=0",
                        null, null, null, TRIP_COLUMNS[2] + " desc", null);

                while (cursor.moveToNext()) {
                    // Index 2 is start_ts, compared with the same strict greater-than the list
                    // queries apply.
                    boolean showFilteredByPolicy = cursor.getLong(2)>minTs;
                    CLog.i("TripManager", "drive_id=" + cursor.getString(0) + " vis=" + showFilteredByPolicy + " state=" + TripState.getDriveState(cursor.getInt(1)) + " start_ts=" + cursor.getLong(2) + " start_lat=" + cursor.getFloat(3) + " start_lon="
                            + cursor.getFloat(4) + " end_ts=" + cursor.getLong(5) + " end_lat=" + cursor.getFloat(6) + " end_lon=" + cursor.getFloat(7) + " star_rating=" + cursor.getFloat(8) + " trip_distance="
                            + cursor.getFloat(9) + " tz=" + cursor.getString(10) + " seq=" + cursor.getLong(11) + " night=" + cursor.getInt(17) + " mac=" + cursor.getString(18) + " is_primary_driver=" + cursor.getInt(19) + " passenger_star_rating=" + cursor.getFloat(20) + " tag_only=" +
                            cursor.getInt(21) + " classification_label=" + cursor.getInt(22) +
                            " star_rating_accel=" + cursor.getFloat(12) + " star_rating_brake=" + cursor.getFloat(13) + " star_rating_turn=" + cursor.getFloat(14) + " star_rating_speeding=" +
                            cursor.getFloat(15) + " star_rating_motion=" + cursor.getFloat(16) + " star_rating_night=" + cursor.getFloat(23) + " star_rating_smoothness=" + cursor.getFloat(24) + " star_rating_awareness=" + cursor.getFloat(25) + " star_rating_roads=" + cursor.getFloat(29) +
                            " drive_score=" + cursor.getFloat(26) + " stop_reason=" + cursor.getInt(28));
                }
            } catch (Exception e) {
                CLog.e("TripManager", "dumpDrivesTable " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * When there is no latest processed driver trip, an empty ProcessedTripSummary is delivered
     * instead of null, so bus subscribers always receive an event.
     */
    private class LatestTripTask implements Runnable {
        final Callback<ProcessedTripSummary> callback;

        private LatestTripTask(Callback<ProcessedTripSummary> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            ProcessedTripSummary latestProcessedTrip = getLastProcessedTrip();
            if (latestProcessedTrip == null) {
                latestProcessedTrip = new ProcessedTripSummary();
            }

            BusProvider.getInstance().post(latestProcessedTrip);
            deliverResult(callback, latestProcessedTrip);
        }
    }

    /**
     * Deletes trips older than the keep threshold
     */
    private class CleanupTask implements Runnable {
        @Override
        public void run() {
            deleteOldTrips();
        }
    }

    /**
     * Hides stale trips, then pushes dirty labels or, if there are none, pulls the labels
     */
    private class DirtyLabelsStartTask implements Runnable {
        @Override
        public void run() {
            hideStaleTrips();
            // Any row with is_dirty=1 counts as dirty, and local edits are pushed instead of
            // pulling labels this time.
            boolean hadDirtyState = model.getTripManager().getDirtyLabels().size() > 0;
            if (hadDirtyState) {
                CLog.i("TripManager", "dirty trip labels onStart");
            }
            final boolean hasDirty = hadDirtyState;

            getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (busRegistered) {
                        if (hasDirty) {
                            pushDriveLabels(null);
                        } else {
                            pullTripLabels(Delay.OK, null);
                        }
                    } else {
                        CLog.w("TripManager", "OnStartTask: busNotRegistered");
                    }
                }
            });
        }
    }

    /**
     * Acts only after startSync has set started. It deletes old trips on a new thread, pushes any
     * dirty labels and starts downloader cleanup, then clears the flag so the next startSync
     * starts the geocoder and downloader again.
     */
    @Override
    void onStart() {
        super.onStart();

        if (started) {
            // initiate any cleanup
            new Thread(new CleanupTask()).start();
            pushDriveLabels(null);
            driveSyncer.startCleanup();
            started = false;
        }
    }
    
    public void loadTripList() {
        loadTripList(null);
    }
    
    public void loadFilteredTripList(String driveId) {
        loadFilteredTripList(driveId, null);
    }

    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }
    
    /**
     * Returns the label row for the drive, or null when there is none. The return inside try still
     * closes the cursor through finally before the lock is released.
     */
    public TripLabel getDriveLabel(String driveId) {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                cursor = getDatabase().query(LABELS_TABLE, LABEL_COLUMNS,
                        LABEL_COLUMNS[1] + "=?", new String[] {driveId}, null, null, null, null);
                if (cursor.getCount() > 0) {
                    // drive_id lookups return at most the first row; only that row is used.
                    cursor.moveToNext();
                    return buildTripLabel(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }
    }

    /**
     * Null means either no row or a row whose mode is NULL, for example one created only by a
     * business label. getEffectiveLabel and updateFactoid treat both cases as unlabeled.
     */
    public UserTransportationMode getUserTransportationMode(String driveId) {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                cursor = getDatabase().query(LABELS_TABLE, LABEL_COLUMNS,
                        LABEL_COLUMNS[1] + "=?", new String[] {driveId}, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();

                    if (cursor.isNull(2)) {
                        return null;
                    } else {
                        return UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }
    }
    
    /**
     * Stores the label as dirty, recomputes streaks because a trip's label decides whether it
     * counts, then schedules a push. A null or empty id throws before anything is written, and a
     * null mode clears the label.
     */
    public void setUserTransportationMode(String driveId, UserTransportationMode userTransportationMode) {
        if (driveId == null || driveId.length() == 0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }
        saveDriveLabel(driveId, userTransportationMode, true);

        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Works like the single-id form, but streaks are recomputed and the push scheduled once after
     * all ids are saved; a null or empty set throws.
     */
    public void setUserTransportationMode(Set<String> driveIds, UserTransportationMode userTransportationMode) {
        if (driveIds == null || driveIds.size() == 0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }
        for (String driveId : driveIds) {
            saveDriveLabel(driveId, userTransportationMode, true);
        }

        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Precedence examples: a user label PASSENGER wins over anything else. With no user label, a
     * COMPLETE trip gives its classification label. A trip in any other state, or a complete trip
     * with a null classification, falls back to DRIVER.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary trip) {
        // Prefer the user's label, then the classification of a complete trip, else driver.
        UserTransportationMode mode = getUserTransportationMode(trip.driveId);
        if (mode == null && trip.tripState == TripState.COMPLETE) {
            mode = trip.classificationLabel;
        }
        if (mode == null) {
            mode = UserTransportationMode.DRIVER;
        }

        return mode;
    }

    /**
     * Computes driving streaks over visible complete trips, newest first, counting only DRIVER
     * trips. A score of exactly 5 extends the run, any other non-negative score ends it, and
     * negative scores are passed over. For example, scores 5,5,3,5,5,5,4 give currentStreak 2 and
     * bestStreak 3. On a query error nothing is saved or posted.
     */
    private void updateFactoid() {
        int currentStreak = -1;
        int bestStreak = -1;
        synchronized (lock) {
            Cursor trips = null;
            try {
                trips = getDatabase().query(TABLE, TRIP_RATING_COLUMNS,
                        "hide" + "=0 and " + TRIP_COLUMNS[1] + "=0",
                        null, null, null, TRIP_COLUMNS[2] + " desc", null);

                int streakLength = 0;
                while (trips.moveToNext()) {
                    // This runs one label query per trip while the lock is already held, which the
                    // reentrant monitor allows.
                    UserTransportationMode mode = getUserTransportationMode(trips.getString(0));
                    if(mode == null) mode = UserTransportationMode.DRIVER; // if the user hasn't labeled the trip, assume driver label
                    if (mode == UserTransportationMode.DRIVER) {
                        float score = trips.getFloat(6);
                        if (score == 5) {
                            streakLength++;
                        } else if (score >= 0) {
                            if (currentStreak == -1) currentStreak = streakLength;
                            if (bestStreak < streakLength) bestStreak = streakLength;
                            streakLength = 0;
                        }
                    }
                }

                // If no breaking score was seen, the whole run is the current streak; with no
                // qualifying trips both values end up 0 instead of -1.
                if (currentStreak == -1) currentStreak = streakLength;
                if (bestStreak < streakLength) bestStreak = streakLength;

            } catch (Exception e) {
                CLog.e("TripManager", "updateFactoid " + e.getMessage());
                return;
            } finally {
                if (trips != null) {
                    trips.close();
                }
            }
        }
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putInt("com.talvario.drivewell.FACTOID_CURRENT_STREAK", currentStreak);
        editor.putInt("com.talvario.drivewell.FACTOID_BEST_STREAK", bestStreak);
        editor.apply();

        MyStreaks myStreaks = new MyStreaks(currentStreak, bestStreak);
        BusProvider.getInstance().post(myStreaks);
    }

    /**
     * Returns the cached encoding for the drive id, or builds and caches it from the reader on a
     * miss. A cached empty string comes back as is. Null is returned only when the reader has no
     * points, and nothing is cached then, so the next call tries again.
     */
    public String getPolyline(String driveId, MapDataReader reader, boolean scored) {
        if (getPolylinePrefs().contains(driveId)) {
            return getPolylinePrefs().getString(driveId, "");
        } else {
            return cachePolyline(driveId, reader, scored);
        }
    }

    /**
     * Synchronized on this instance rather than on lock; it only guards the first opening of the
     * "poly_encodings" file.
     */
    private synchronized SharedPreferences getPolylinePrefs() {
        if (prefs == null) {
            prefs = getModel().getContext().getSharedPreferences("poly_encodings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Takes the scored or pending drive from the reader, polyline-encodes its points and stores
     * the URL-encoded result under the drive id. Returns null without caching when the drive or
     * its points are missing or empty. The one-argument URLEncoder.encode uses the platform
     * default charset.
     */
    String cachePolyline(String driveId, MapDataReader reader, boolean isScored) {
        String polyline;
        if (isScored) {
            MapScoredTrip trip = reader.getScoredDrive(driveId);
            if (trip == null || trip.points == null || trip.points.isEmpty()) {
                return null;
            }
            polyline = URLEncoder.encode(PolylineEncoding.encode(trip.points));
        } else {
            MapUnscoredTrip trip = reader.getPendingDrive(driveId);
            if (trip == null || trip.points == null || trip.points.isEmpty()) {
                return null;
            }
            polyline = URLEncoder.encode(PolylineEncoding.encode(trip.points));
        }
        SharedPreferences.Editor editor = getPolylinePrefs().edit();
        editor.putString(driveId, polyline);
        editor.apply();
        return polyline;
    }

    /**
     * Filled by getPolylinePrefs on first use; every read goes through that method.
     */
    private SharedPreferences prefs;


    /* internal */ void pullPendingTripList() {
        // Schedules another list pull only when authenticated and the last stored batch still had
        // a trip waiting for results. The flag is read under the lock, and the pull is posted to
        // the main handler, which checks busRegistered first.
        if (!model.isAuthenticated()) {
            return;
        }
        boolean pending = false;
        synchronized (lock) {
            if (pullPending) {
                pending = true;
            }
        }
        if (pending) {
            model.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (busRegistered) {
                        pullTripList(Delay.OK, null);
                    }
                }
            });
        }
    }

    public void dumpDriveLabelsTable() {
        CLog.i("TripManager", "dumpDriveLabelsTable");
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().query(LABELS_TABLE, LABEL_COLUMNS, null,
                        null, null, null, null, null);

                // The index i only numbers the log lines; column 3 is the raw is_dirty value.
                for (int i = 0; cursor.moveToNext(); i++) {
                    TripLabel label = buildTripLabel(cursor);
                    CLog.i("TripManager", i + " driveID=" + cursor.getString(1) + " label=[" + label + "] is_dirty=" + cursor.getInt(3));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Each call asks TripDbHelper for the database of the model's context.
     */
    SQLiteDatabase getDatabase() {
        return TripDbHelper.getDatabase(getModel().getContext());
    }

    public GeocodeManager getGeocodeManager() {
        return geocodeManager;
    }

    VehicleTagsManager getTagsManager() {
        return tagsManager;
    }

    S3TripDownloader getS3TripDownloader() {
        return driveSyncer;
    }

    /**
     * Load a bunch of trips and notify the main thread through eventbus
     */
    public void loadTripList(Callback<TripList> callback) {
        // deleteOldTripsIfNeeded runs on the caller's thread before the loader starts. Each call
        // starts its own thread, so results of overlapping calls can arrive in either order.
        deleteOldTripsIfNeeded();
        new Thread(new TripListTask(null, callback)).start();
    }

    public void loadFilteredTripList(String driveId, Callback<TripList> callback) {
        deleteOldTripsIfNeeded();
        new Thread(new TripListTask(driveId, callback)).start();
    }

    public void loadMostRecentTrip(Callback<ProcessedTripSummary> callback) {
        new Thread(new LatestTripTask(callback)).start();
    }
    
    /**
     * The label fetch goes to the task scheduler with the given delay; the callback is passed to
     * both the task and the scheduler.
     */
    public void pullTripLabels(Delay delay, QueuedNetworkCallback<TripLabelsResponse> callback) {
        deleteOldTripsIfNeeded();
        GetDriveLabelsTask task = new GetDriveLabelsTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Uses runUniqueTask and takes no delay, unlike the pull methods.
     */
    public void pushDriveLabels(QueuedNetworkCallback<TripLabelsResponse> callback) {
        SetDriveLabelsTask task = new SetDriveLabelsTask(callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pullTripList(Delay delay, QueuedNetworkCallback<TripListResponse> callback) {
        deleteOldTripsIfNeeded();
        // GetDriveListTask receives the delay as well as the scheduler.
        GetDriveListTask task = new GetDriveListTask(delay, callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Returns null when the drive has no row or the query fails; recordDriveList treats null as a
     * trip not yet stored.
     */
    public TripState getTripState(String driveId) {
        Cursor trips = null;
        synchronized (lock) {
            try {
                trips = getDatabase().query(TABLE, new String[] {
                        TRIP_COLUMNS[1]
                }, "drive_id" + "=?", new String[] {
                    driveId + ""
                }, null, null, null, "1");
                if (trips.getCount() > 0) {
                    trips.moveToNext();
                    return TripState.getDriveState(trips.getInt(0));
                }
            } catch (Exception e) {
                CLog.e("TripManager", "getTripState " + e.getMessage());
            } finally {
                if (trips != null) {
                    trips.close();
                }
            }
        }
        return null;
    }

    /**
     * Merges a downloaded trip list into the trips table by drive_id, updating first and inserting
     * when no row matched. Returns false for null or empty input, otherwise true when at least one
     * row was updated or inserted. The loop holds the lock throughout, and each trip has its own
     * try, so one bad record is logged and the rest are still stored.
     */
    boolean recordDriveList(List<? extends TripSummary> trips, long seqXFer, String tripListResponseRawJson) {
        if (trips == null || trips.size() == 0) {
            return false;
        }

        long keepThresholdTime = getKeepThresholdTime();

        boolean updated = false;
        boolean anyNewResults = false;
        int scored = 0, inserted = 0, updates = 0, hidden = 0, skipped = 0;
        // Holds the ids of every incoming COMPLETE trip, including skipped ones; their DriveDb
        // data is deleted after the lock is released.
        List<String> deleteDrives = new ArrayList<>(); // completed drives whose drive data is deleted
        synchronized (lock) {
            boolean anyWaiting = false;
            for (TripSummary ts : trips) {
                try {
                    ContentValues values = new ContentValues();

                    if (ts.hide) {
                        hidden++;
                    }
                    
                    if (ts.start != null && ts.start.ts != null) {
                        values.put(TRIP_COLUMNS[2], ts.start.ts.getTime());
                    } else {
                        values.put(TRIP_COLUMNS[2], 0);
                    }
                    if (ts.end != null && ts.end.ts != null) {
                        values.put(TRIP_COLUMNS[5], ts.end.ts.getTime()); 
                    } else {
                        values.put(TRIP_COLUMNS[5], 0); 
                    }      
                    if (ts.tripState == null) {
                        // default to complete when no state is given
                        ts.tripState = TripState.COMPLETE;
                    }

                    if (ts.tripState == TripState.WAITING_FOR_RESULTS) {
                        // results are still pending, so the list is pulled again later
                        anyWaiting = true;
                    }

                    // compare with the stored state
                    TripState existingState = getTripState(ts.driveId);
                    // Examples: stored COMPLETE with incoming WAITING_FOR_RESULTS makes
                    // newComplete true, so the row is left as stored. Stored null, meaning a new
                    // trip, gives newComplete false and changedState true. changedState only
                    // decides whether the trip is logged.
                    boolean newComplete = existingState != null && existingState == TripState.COMPLETE && ts.tripState != TripState.COMPLETE;
                    boolean changedState = existingState == null || existingState != ts.tripState;
                    // The too-old check needs a known threshold (above 0) and a start time. A trip
                    // without a start timestamp is never too old, even though its start_ts is
                    // written as 0.
                    boolean tooOld = keepThresholdTime > 0
                            && ts.start != null && ts.start.ts != null && ts.start.ts.getTime() < keepThresholdTime;
                    // skip trips that would lose their complete state and trips older than the keep threshold
                    boolean recomputeLocation = newComplete || tooOld;
        
                    if(ts.tripState == TripState.COMPLETE) {
                        deleteDrives.add(ts.driveId);
                    }
                    if(!recomputeLocation) {
                        values.put(TRIP_COLUMNS[3], (ts.start != null)? ts.start.lat : 0.0);
                        values.put(TRIP_COLUMNS[4], (ts.start != null)? ts.start.lon : 0.0);
                        values.put(TRIP_COLUMNS[6], (ts.end != null)? ts.end.lat : 0.0);
                        values.put(TRIP_COLUMNS[7], (ts.end != null)? ts.end.lon : 0.0);
                        values.put(TRIP_COLUMNS[18], ts.tagMacAddress);
                    
                        if(ts.tripState == TripState.COMPLETE) {
                            // A COMPLETE trip must be a ProcessedTripSummary. Any other type
                            // throws ClassCastException, which the per-trip catch logs, leaving
                            // the row unwritten although the id is already in deleteDrives.
                            ProcessedTripSummary complete = (ProcessedTripSummary)ts;
                            values.put(TRIP_COLUMNS[8], complete.starRating);
                            values.put(TRIP_COLUMNS[12], complete.starRatingAccel);
                            values.put(TRIP_COLUMNS[13], complete.starRatingBrake);
                            values.put(TRIP_COLUMNS[14], complete.starRatingTurn);
                            values.put(TRIP_COLUMNS[15], complete.starRatingSpeeding);
                            values.put(TRIP_COLUMNS[16], complete.starRatingPhoneMotion);
                            values.put(TRIP_COLUMNS[23], complete.starRatingNight);
                            values.put(TRIP_COLUMNS[24], complete.starRatingSmoothness);
                            values.put(TRIP_COLUMNS[25], complete.starRatingAwareness);
                            values.put(TRIP_COLUMNS[29], complete.starRatingRoads);
                            values.put(TRIP_COLUMNS[17], (complete.night) ? 1 : 0);
                            values.put(TRIP_COLUMNS[26], complete.score);
                            values.put(TRIP_COLUMNS[27], complete.passengerScore);
                            // stop_reason and classification_label are written only when present,
                            // so an update keeps the stored value when the server sends none.
                            if (complete.stopReason != null) {
                                values.put(TRIP_COLUMNS[28], DriveStartStopMethod.getDriveStartStopMethodCode(complete.stopReason));
                            }
                            values.put(TRIP_COLUMNS[19], (complete.primaryDriver) ? 1 : 0);
                            values.put(TRIP_COLUMNS[20], complete.passengerStarRating);
                            values.put(TRIP_COLUMNS[21], (complete.tagOnly) ? 1 : 0);
                            if (complete.classificationLabel != null) {
                                values.put(TRIP_COLUMNS[22], UserTransportationMode.getUserTransportationModeCode(complete.classificationLabel));
                            }
                            // use the device time zone for tag-only trips
                            if (complete.tagOnly) {
                                ts.tz = TimeZone.getDefault();
                            }
                            
                            scored++;
                        } else if (!ts.hide && (ts.hide || (ts.start != null && (ts.start.lat != 0.0 || ts.start.lon != 0.0))
                                || (ts.end != null && (ts.end.lat != 0.0 || ts.end.lon != 0.0)))) {
                            // show trips that are not hidden and have a location
                            values.put("hide", 0);
                        } else {
                            values.put("hide", 1);
                        }
                        
                        // Any trip that becomes COMPLETE in this batch, including one new to the
                        // table, makes recordDriveList post NEW_DRIVE_RESULTS once after the loop.
                        if(ts.tripState == TripState.COMPLETE && existingState != TripState.COMPLETE) {
                            anyNewResults = true;
                        }
                        values.put(TRIP_COLUMNS[11], ts.processingSequence);
                        values.put(TRIP_COLUMNS[9], ts.distanceMapmatchedKm);
                        // A missing time zone is replaced by the device default before its id is
                        // stored; tag-only complete trips were already switched to it above.
                        if (ts.tz == null) ts.tz = TimeZone.getDefault();
                        values.put(TRIP_COLUMNS[10], ts.tz.getID());

                        // Complete trips take their hide flag straight from the server, so the
                        // location test above applies only to other states.
                        if(ts.tripState == TripState.COMPLETE)
                            values.put("hide", (ts.hide)?1:0);

                        values.put(TRIP_COLUMNS[1], (ts.tripState!=null)?TripState.getCode(ts.tripState):0);
                        // Updating first and inserting only when no row matched keeps one row per
                        // drive. drive_id is put into values only for the insert.
                        int rows = getDatabase().update(TABLE, values, "drive_id" + " = ?", new String[] {ts.driveId});
                        if (rows == 0) {
                            values.put("drive_id", ts.driveId);
                            getDatabase().insert(TABLE, null, values);
                            inserted++;
                        } else {
                            updates++;
                            updated = true;
                        }
                        if (changedState) {
                            CLog.i("TripManager", "INCL " + ts);
                        }
                    } else {
                        // Skipped trips are logged only when seqXFer is non-negative, but they are
                        // always counted.
                        if (seqXFer >= 0) {
                            CLog.i("TripManager", "SKIP " + ts);
                        }
                        skipped++;
                        // An incoming trip that is COMPLETE cannot be newComplete, so only a
                        // too-old trip gets here. The server can still hide an old complete trip
                        // without any of its other fields changing.
                        if (ts.tripState == TripState.COMPLETE && ts.hide) {
                            ContentValues hideValues = new ContentValues();
                            hideValues.put("hide", 1);
                            getDatabase().update(TABLE, hideValues, "drive_id = ?", new String[] {ts.driveId});
                        }
                    }
                } catch (Exception e) {
                    CLog.e("TripManager", "recordDriveList " + e.getMessage());
                }
            }
            // The last batch wins: a batch without waiting trips clears a flag set by an earlier
            // one.
            pullPending = anyWaiting;
        }

        // Runs after the lock is released; getLatestMMEndTime and updateFactoid take it again
        // themselves. Streaks are recomputed only when at least one complete trip was written.
        try {
            long latestMMEndTime = getLatestMMEndTime();

            if (latestMMEndTime > 0) {
                saveLatestMMEndTime(latestMMEndTime);
            }
            if (scored > 0) {
                updateFactoid();
            }
        } catch (Exception e) {
            CLog.e("TripManager", "getLatestMMEndTime exception", e);
        }
        
        // Runs outside the lock, once for each complete drive id received in this batch.
        for (String driveId : deleteDrives) {
            DriveDb.get(getModel().getContext()).delete(driveId);
        }
        CLog.i("TripManager", "recordDriveList seq=" + seqXFer + " received=" + trips.size() + " inserted=" + inserted + " updated=" + updates + " hidden=" + hidden + " skipped=" + skipped);
        if (anyNewResults) {
            BusProvider.getInstance().post(AppEvent.NEW_DRIVE_RESULTS);
        }
        return updated || inserted > 0;
    }

    private void saveLatestMMEndTime(long latestMMEndTime) {
        // Read back by getStoredLatestMMEndTime.
        Sp.putSharedPreference("com.talvario.drivewell.LATEST_MM_END_TIME", latestMMEndTime, "TripManager");
    }

    private Cursor queryTrips(String driveId) {
        // A limit of 0 adds no LIMIT clause, and lastProcessedTrip false keeps trips in every
        // state.
        return queryTripCursor(driveId, 0, false);
    }

    /**
     * Builds the visible-trip query, newest start first and bounded below by getMinStartTime. A
     * non-empty filter selects only that tag MAC and ignores lastProcessedTrip. Otherwise, with a
     * tag-based detector and known tags, a row must be untagged, a primary-driver trip or from a
     * known tag; without those conditions every visible row in the window qualifies. The caller
     * must close the returned cursor.
     */
    private Cursor queryTripCursor(String filterString, int limit, boolean lastProcessedTrip) {
        String limitString = null;
        if (limit > 0) {
            limitString = limit + "";
        }

        long minStartTime = getMinStartTime();
        
        if (filterString != null && !filterString.isEmpty()) {
            return getDatabase().query(TABLE, TRIP_COLUMNS, "hide" + "=0 and " + TRIP_COLUMNS[18] + "=? and " + TRIP_COLUMNS[2] + ">?",
                    new String[]{filterString, minStartTime+""}, null, null, TRIP_COLUMNS[2] + " desc", limitString);
        } else {
            List<String> tagMacAddresses = VehicleDb.get(model.getContext()).getTagMacAddresses();
            DriveDetectorType activeDriveDetector = model.getConfiguration().getActiveDriveDetector();

            if ((activeDriveDetector == DriveDetectorType.TAG ||
                 activeDriveDetector == DriveDetectorType.EXTERNAL_WITH_TAG) &&
                    tagMacAddresses != null && tagMacAddresses.size() > 0) {
                StringBuilder selection = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(minStartTime + "");

                selection.append(TRIP_COLUMNS[2] + ">? and ");
                selection.append("hide" + "=0");
                if (lastProcessedTrip) {
                    selection.append(" and " + TRIP_COLUMNS[1] + "=0");
                }
                // untagged trips, trips as primary driver, or trips of the known tags
                selection.append(" and ((" + TRIP_COLUMNS[18] + " is null) or (" + TRIP_COLUMNS[19] + "=1) or ");

                // One placeholder per MAC keeps the values out of the SQL text. For example, tags
                // [A, B] give "tag_mac_address in (?,?)" with args [minStartTime, A, B]; the
                // start-time arg was added first to match the first "?".
                selection.append("(" + TRIP_COLUMNS[18] + " in (");
                for (int i = 0; i < tagMacAddresses.size(); i++) {
                    selection.append("?");
                    selectionArgs.add(String.valueOf(tagMacAddresses.get(i)));
                    if (i < tagMacAddresses.size() - 1) {
                        selection.append(",");
                    }
                }
                selection.append(")))");

                return getDatabase().query(TABLE, TRIP_COLUMNS, selection.toString(), selectionArgs.toArray(new String[0]), null, null, TRIP_COLUMNS[2] + " desc", limitString);
            } else {
                String selection = TRIP_COLUMNS[2] + ">? and " + "hide" + "=0" + ((lastProcessedTrip) ? " and " + TRIP_COLUMNS[1] + "=0" : "");
                return getDatabase().query(TABLE, TRIP_COLUMNS, selection, new String[]{minStartTime+""}, null, null, TRIP_COLUMNS[2] + " desc", limitString);
            }
        }
    }

    
    /**
     * Stores the business flag and note locally as dirty. Unlike setUserTransportationMode, it
     * neither schedules a push nor recomputes streaks.
     */
    public void setBusinessPrivateMode(String driveId, boolean businessMode, String businessNote) {
        saveBusinessLabel(driveId, businessMode, businessNote, true);
    }
    
    /**
     * These columns are read by index: 1 drive_id, 2 mode, 3 is_dirty, 4 business_mode, 5
     * business_note.
     */
    private static final String[] LABEL_COLUMNS = new String[] {
            "_id", "drive_id", "mode", "is_dirty", "business_mode", "business_note"
        };
    
    /**
     * A NULL mode, business flag or note stays null in the TripLabel, so an unset value is
     * distinct from DRIVER or false. A stored business_mode of 1 means true, and any other stored
     * value means false.
     */
    private TripLabel buildTripLabel(Cursor cursor) {
        UserTransportationMode label = null;
        if (!cursor.isNull(2)) {
            label = UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
        }

        Boolean businessPrivate = (cursor.isNull(4)) ? null : cursor.getInt(4) == 1 ? Boolean.valueOf(true) : Boolean.valueOf(false);
        String notes = (cursor.isNull(5)) ? null : cursor.getString(5);
        
        return new TripLabel(cursor.getString(1), label, businessPrivate, notes);
    }

    /**
     * Returns every label row with is_dirty=1, or an empty list when there are none.
     */
    List<TripLabel> getDirtyLabels() {
        synchronized (lock) {
            List<TripLabel> dirties = new ArrayList<TripLabel>();

            Cursor cursor = null;
            try {
                cursor = getDatabase().query(LABELS_TABLE, LABEL_COLUMNS, LABEL_COLUMNS[3]
                        + "=1", null, null, null, null, null);

                while (cursor.moveToNext()) {
                    TripLabel label = buildTripLabel(cursor);
                    dirties.add(label);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return dirties;
        }
    }
    
    /**
     * Server labels are saved without touching is_dirty, so a row already marked dirty stays
     * dirty. The server's mode is always written, and a null one clears the local mode. The
     * business fields are written only when the server sends a business value.
     */
    void applyDriveLabels(List<TripLabel> serverLabels) {
        if (serverLabels == null || serverLabels.size() == 0) {
            return;
        }
        for (TripLabel label : serverLabels) {
            if (label.business != null) {
                saveBusinessLabel(label.driveId, label.business.booleanValue(), label.businessNote, false);
            }
            saveDriveLabel(label.driveId, label.userTransportationMode, false);
        }
    }

    /**
     * Resets is_dirty for each label's drive id, matching rows by drive id only.
     */
    void clearDirtyLabels(List<TripLabel> labels) {
        synchronized (lock) {
            for (TripLabel tripLabel : labels) {
                ContentValues values = new ContentValues();
                values.put(LABEL_COLUMNS[3], 0);
                getDatabase().update(LABELS_TABLE, values, LABEL_COLUMNS[1] + " = ?", new String[] {
                    tripLabel.driveId
                });
            }
        }
    }

    /**
     * Deletes the {@link #LABELS_TABLE} table and clears the label sequence number,
     * unless there are dirty labels.
     *
     * @return true if the labels were deleted
     */
    @Deprecated
    public boolean resetDriveLabels() {
        List<TripLabel> labels = getDirtyLabels();
        if (labels.isEmpty()) {
            synchronized (lock) {
                try {
                    getDatabase().delete(LABELS_TABLE, null, null);
                } catch (Exception e) {
                    CLog.w("TripManager", e.getMessage());
                }
            }
            // The sequence number is cleared even when the delete threw, since that exception is
            // only logged.
            GetDriveLabelsTask.clearSequenceNumber();
            return true;
        }
        return false;
    }

    /**
     * Upserts the mode, storing NULL for a null mode. When isDirty is true it sets is_dirty=1;
     * otherwise that column is not written, so an existing row keeps its flag.
     */
    private void saveDriveLabel(String driveId, UserTransportationMode userTransportationMode, boolean isDirty) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            if (userTransportationMode == null) {
                values.putNull(LABEL_COLUMNS[2]);
            } else {
                values.put(LABEL_COLUMNS[2], UserTransportationMode.getUserTransportationModeCode(userTransportationMode));
            }
            if(isDirty) {
                values.put(LABEL_COLUMNS[3], 1);
            }
            int rows = getDatabase().update(LABELS_TABLE, values, LABEL_COLUMNS[1] + " = ?", new String[] {driveId});
            if (rows <= 0) {
                values.put(LABEL_COLUMNS[1], driveId);
                getDatabase().insert(LABELS_TABLE, null, values);
            }
        }

        // If the trip is still recording, its stop_reason becomes USER_LABEL and a local broadcast
        // carries the label name, or a null extra when the label was cleared. This happens after
        // the first lock is released, and getTripState takes the lock on its own.
        if (getTripState(driveId) == TripState.RECORDING) {
            ContentValues values = new ContentValues();
            values.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            int rows;
            synchronized (lock) {
                rows = getDatabase().update(TABLE, values, "drive_id = ?", new String[] {
                        driveId
                });
            }
            CLog.i("TripManager", "User labeled recording drive mode=" + userTransportationMode);

            Intent broadcast = new Intent("com.talvario.action.CURRENT_DRIVE_LABELED");
            broadcast.putExtra("com.talvario.extra.CURRENT_DRIVE_LABEL", (userTransportationMode != null) ? userTransportationMode.toString() : null);
            LocalBroadcastManager.getInstance(model.getContext()).sendBroadcast(broadcast);

            CLog.i("TripManager", "setUserTransportationMode updated recording driveId=" + driveId + " label=" + userTransportationMode + " stop_reason_rows="+rows);
        }
    }

    /**
     * The business flag is always written as 1 or 0. A null note leaves any stored note unchanged
     * on update.
     */
    private void saveBusinessLabel(String driveId, boolean businessPrivate, String businessNote, boolean isDirty) {
        ContentValues values = new ContentValues();
        values.put(LABEL_COLUMNS[4], (businessPrivate)?1:0);
        if (businessNote != null) {
            values.put(LABEL_COLUMNS[5], businessNote);
        }
        if(isDirty) {
            values.put(LABEL_COLUMNS[3], 1);
        }

        synchronized (lock) {
            int rows = getDatabase().update(LABELS_TABLE, values, LABEL_COLUMNS[1] + " = ?", new String[] {driveId});

            if (rows <= 0) {
                values.put(LABEL_COLUMNS[1], driveId);
                getDatabase().insert(LABELS_TABLE, null, values);
            }
        }
    }

    /**
     * Maps one TRIP_COLUMNS row into a ProcessedTripSummary by index, so the cursor must use that
     * projection. Coordinates are narrowed from double to float, and the time zone is rebuilt from
     * its stored id; TimeZone.getTimeZone yields GMT for an unknown id. The vehicle is looked up
     * by tag MAC through vehicleDb.
     */
    private ProcessedTripSummary buildTripSummary(Cursor cursor) {
        DateTimePosition start = new DateTimePosition(new Date(cursor.getLong(2)), (float)cursor.getDouble(3), (float)cursor.getDouble(4), cursor.getString(30), cursor.getString(31), cursor.getString(32));
        DateTimePosition end = new DateTimePosition(new Date(cursor.getLong(5)), (float)cursor.getDouble(6), (float)cursor.getDouble(7), cursor.getString(33), cursor.getString(34), cursor.getString(35));
        
        Vehicle vehicle = vehicleDb.getVehicle(cursor.getString(18));
        
        return new ProcessedTripSummary(cursor.getString(0), cursor.getLong(11), false, TimeZone.getTimeZone(cursor.getString(10)), start, end, cursor.getFloat(9), 
                TripState.getDriveState(cursor.getInt(1)), cursor.getFloat(8), cursor.getFloat(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), 
                cursor.getFloat(16), cursor.getFloat(23), cursor.getFloat(24), cursor.getFloat(25), cursor.getFloat(29), cursor.getInt(17) == 1, cursor.getString(18), 
                cursor.getInt(19) == 1, cursor.getFloat(20), cursor.getInt(21) == 1, 
                UserTransportationMode.getUserTransportationMode(cursor.getInt(22)), cursor.getFloat(26), cursor.getFloat(27), DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(28)), vehicle);
    }

    long getStoredLatestMMEndTime() {
        // Returns 0 when no end time has ever been saved.
        return Sp.get().getLong("com.talvario.drivewell.LATEST_MM_END_TIME", 0);
    }

    void setPolicyEffectiveDate(Date date) {
        long dateMs = date.getTime();
        SharedPreferences sp = Sp.get();
        // Writes only when the date differs; the default of -1 makes the first call always write.
        // Removing the logged flag makes getMinStartTime log the policy state once more.
        if(sp.getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", -1)!= dateMs) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", dateMs);
            editor.remove("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED");
            editor.apply();
        }
    }

    boolean isDriveSyncing() {
        return driveSyncer.hasDrivesToDownload();
    }

    /** Counts of the stored trips, for the log. */
    String getSummary() {
        // Both counts and pullPending are read under the lock, so the summary reflects a single
        // point in time; the complete count uses state=0.
        synchronized (lock) {
            return "trips=" + DatabaseUtils.queryNumEntries(getDatabase(), TABLE)
                    + " complete=" + DatabaseUtils.queryNumEntries(getDatabase(), TABLE, TRIP_COLUMNS[1] + "=0")
                    + " pullPending=" + pullPending;
        }
    }

    @Subscribe
    public void onTripsChanged(TripListChange change) {
        // Both kinds of change reload the latest trip and the list. Only REMOTE changes also pull
        // the user summary, and only when an account manager exists.
        switch (change) {
            case REMOTE:
                loadMostRecentTrip();
                loadTripList();
                if (model.getAccountManager() != null) {
                    model.getAccountManager().pullUserSummary(Delay.NONE, null);
                }
                break;
            case LOCAL:
                loadMostRecentTrip();
                loadTripList();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        // AUTHENTICATED pulls the trip list with no delay and starts the helpers if needed.
        // DEREGISTERED wipes local trips, labels and polylines. Any other value is ignored.
        switch (change) {
            case AUTHENTICATED:
                startSync(Delay.NONE);
                break;
            case DEREGISTERED:
                clearLocalData();
        }
    }

    /**
     * Pulls the list on every call but starts the geocoder and downloader only while started is
     * false.
     */
    private void startSync(Delay delay) {
        pullTripList(delay, null);
        if (!started) {
            geocodeManager.setLocale(Locale.getDefault());
            driveSyncer.onStart();
            started = true;
        }
    }

    /**
     * The geocoder's locale is reset to the current default on every resume, authenticated or not.
     * When authenticated, a delayed sync starts and a worker thread hides stale trips and then
     * pushes or pulls labels.
     */
    void onResume() {
        geocodeManager.setLocale(Locale.getDefault());
        if (model.isAuthenticated()) {
            startSync(Delay.OK);
            new Thread(new DirtyLabelsStartTask()).start();
        }
    }
}
