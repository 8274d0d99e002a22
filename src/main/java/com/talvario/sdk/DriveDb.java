/*
 * Stores drive records in a local SQLite database with two tables: pending_drives holds one row
 * per drive, and datasets links dataset rows to drive ids. The get method returns a single shared
 * instance, and getDb opens the database, which creates or upgrades the schema on first use. Reads
 * go through queryTripSummaries, which gives each drive a TripState from its end_ts and from
 * whether any datasets row names it. A drive whose end_ts is 0 counts as still open.
 * setRestartableDrive, getInterruptedDrive and the interrupted-trip worker use that zero to close
 * or reopen drives. A running trip count is kept in shared preferences, not in SQLite.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class DriveDb extends SQLiteOpenHelper {
    /**
     * Shared instance created lazily by get; access is guarded by the class-level lock.
     */
    private static DriveDb instance;
    private final Context context;
    private final CurrentTripRecorder sdkStore;



    /**
     * The first call fixes the instance for the life of the process, and later calls ignore their
     * context. The application context is stored so no shorter-lived context is kept.
     */
    public static synchronized DriveDb get(Context context) {
        if (instance == null) {
            CLog.d("DriveDb", "get");
            instance = new DriveDb(
                    context.getApplicationContext(),
                    CurrentTripRecorder.getInstance(context));
        }
        return instance;
    }

    DriveDb(Context context, CurrentTripRecorder currentTripRecorder) {
        super(context, "talvario.db", null, OPEN_HELPER_VERSION);
        this.context = context;
        sdkStore = currentTripRecorder;
    }

    /**
     * Returns true only when a pending_drives row was removed. sdkStore.deleteDrive runs even when
     * no row matched. Any exception is logged and gives false.
     */
    public boolean delete(String driveId)
    {
        try {
            // remove from the sqlite pending_drives database, then from the trip recorder
            int pending = getDb().delete("pending_drives", "drive_id = ?", new String[]{driveId});
            sdkStore.deleteDrive(driveId);
            if (pending>0) {
                CLog.i("DriveDb", "delete driveId=" + driveId + " pending=" + pending);
            } else {
                CLog.d("DriveDb", "delete driveId=" + driveId + ": entry not found");
            }
            return pending>0;
        } catch (Exception e) {
            CLog.e("DriveDb", "expungeFile driveId=" + driveId, e);
        }
        return false;
    }

    protected void dump() {
        CLog.v("DriveDb", "Dumping pending drives");

        List<TripSummary> summaries = getPendingDriveSummaries();
        // Entries are numbered from 0 in start_ts descending order, the order queryTripSummaries
        // returns them in.
        int i=0;
        for(TripSummary s: summaries) {
            CLog.i("DriveDb", i++ + " " + s);
        }
        if (summaries.size() == 0) {
            CLog.i("DriveDb","Database is empty");
        }
    }

    /**
     * A null filterState returns every row read. Filtering happens after the query's limit of 100,
     * newest start_ts first, so only those 100 rows are ever considered.
     */
    private List<TripSummary> queryTripSummaries(TripState filterState) {
        Cursor cursor = null;
        try {

            // Read once before the loop so each row only needs a set lookup, not its own datasets
            // query.
            Set<String> hasDataset = getDriveIdsPendingUpload();

            List<TripSummary> summaries = new ArrayList<>();
            cursor = getDb().query("pending_drives", new String[]{"drive_id", "start_ts", "start_lat", "start_lon", "end_ts", "end_lat", "end_lon", "trip_distance", "tz", "tag_mac_address", "is_hidden"},
                    null, null, null, null, "start_ts desc", "100");
            while (cursor.moveToNext()) {
                String driveId = cursor.getString(0);
                // derive a TripState for the drive
                TripState state = TripState.WAITING_FOR_RESULTS;
                // For example, a row with end_ts 0 becomes RECORDING, and its stop time is the
                // current clock. A row with a nonzero end_ts becomes WAITING_FOR_UPLOAD if any
                // datasets row has its drive_id, whatever that row's is_sent value. Otherwise it
                // stays WAITING_FOR_RESULTS.
                long endTime = cursor.getLong(4);
                if (endTime == 0) {
                    state = TripState.RECORDING;
                    endTime = Clock.now();
                } else {
                    if (hasDataset.contains(driveId)) {
                        state = TripState.WAITING_FOR_UPLOAD;
                    }
                }
                String timezone = cursor.getString(8);
                // Java's TimeZone.getTimeZone returns GMT for an id it does not recognise, so a
                // bad stored tz does not throw here.
                TimeZone tz = TimeZone.getTimeZone(timezone);

                CLog.v("DriveDb",  "getDriveSummaries driveId="+driveId+" endTime="+endTime+" startTime="+cursor.getLong(1)+" state="+state);

                DateTimePosition start = new DateTimePosition(new Date(cursor.getLong(1)), (float)cursor.getDouble(2), (float)cursor.getDouble(3));
                DateTimePosition stop = new DateTimePosition(new Date(endTime), (float)cursor.getDouble(5), (float)cursor.getDouble(6));
                String macAddress = cursor.getString(9);
                // Only the value 1 counts as hidden; any other stored value gives false.
                boolean isHidden = cursor.getInt(10) == 1;
                TripSummary summary = new TripSummary(driveId, -1L, isHidden, tz, start, stop, cursor.getFloat(7), state, macAddress);
                if ((filterState == null) || (state == filterState)) {
                    summaries.add(summary);
                }
            }
            return summaries;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Closes every open drive by setting its end_ts to now, then reopens only the given drive by
     * putting end_ts back to 0. The order matters: reversing the two updates would close the drive
     * just reopened. The same ContentValues is reused, and the second put replaces end_ts. A null
     * argument simply leaves all drives closed.
     */
    void setRestartableDrive(RecordingDrive recordingDrive) {
        try {
            ContentValues update = new ContentValues();
            long now = Clock.now();
            update.put("end_ts", now);
            getDb().update("pending_drives", update, "end_ts = 0", null);

            if(recordingDrive != null) {
                update.put("end_ts", 0);
                getDb().update("pending_drives", update, "drive_id = ?", new String[]{recordingDrive.driveId});
            }
        }
        catch(Exception e)
        {
            CLog.e("DriveDb", "cleanPendingTable", e);
        }

    }

    /**
     * Defaults to 0 when the preference has never been written.
     */
    int getTotalTripCount() {
        return Sp.get().getInt("total_trip_count", 0);
    }

    private static final int MAX_TRIP_COUNT = Integer.MAX_VALUE;

    void incrementTripCount() {
        int tripCount = getTotalTripCount();
        // The count wraps instead of going negative. For example, at Integer.MAX_VALUE - 1 the sum
        // is Integer.MAX_VALUE, and the modulo gives 0.
        tripCount = (tripCount + 1) % MAX_TRIP_COUNT;
        Sp.get().edit().putInt("total_trip_count", tripCount).apply();
        CLog.i("DriveDb", "tripCount incremented to:" + getTotalTripCount());
    }

    /**
     * Writes the connection count only onto the currently recording drive, and only when that
     * drive's tag MAC address matches. tripCount is only logged.
     */
    void updateTagConnectionCount(String macAddress, int tripCount, int connectionCount) {
        TripSummary summary = getRecordingDriveSummary();

        if (summary != null && macAddress.equals(summary.tagMacAddress)) {
            ContentValues update = new ContentValues();
            update.put("tag_connection_count", connectionCount);
            int rows = getDb().update("pending_drives", update, "drive_id = ?", new String[]{summary.driveId});
            CLog.i("DriveDb", "updateTagConnectionCount tagMacAddress=" + macAddress + " tagTripCount=" + tripCount + " tagConnectionCount=" + connectionCount + " count=" + rows);
        } else {
            CLog.d("DriveDb", "updateTagConnectionCount: no active trip with " + macAddress);
        }
    }

    RecordingDrive getInterruptedDrive() {
        Cursor cursor = null;
        try {
            // the most recent visible drive that was never ended
            cursor = getDb().query("pending_drives",
                    new String[]{"drive_id", "last_update_ts", "start_lat", "start_lon", "end_lat", "end_lon", "trip_distance",
                            "is_manual_start", "tag_mac_address", "tag_trip_number", "tag_connection_count"},
                    "is_hidden=0 and end_ts=0", null, null, null, "start_ts desc", "1"
            );

            // getCount is checked first, so the moveToNext below always lands on a row.
            if(cursor.getCount()==0){
                CLog.i("DriveDb", "no possible drive found to restart");
                return null;
            }

            cursor.moveToNext();
            Location lastLoc = null;
            // Both end coordinates being 0 is read as no last location recorded.
            if(cursor.getDouble(4)!=0 || cursor.getDouble(5)!=0) {
                lastLoc = new Location(cursor.getDouble(4), cursor.getDouble(5));
            }
            // The fourth argument is true when either start coordinate is nonzero. is_manual_start
            // is mapped through DriveStartStopMethod.
            RecordingDrive recordingDrive = new RecordingDrive(
                    cursor.getString(0),
                    cursor.getLong(1),
                    DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(7)),
                    cursor.getDouble(2)!= 0 || cursor.getDouble(3)!=0,
                    lastLoc,
                    cursor.getFloat(6),
                    cursor.getString(8),
                    cursor.getInt(9), cursor.getInt(10));

            CLog.d("DriveDb", "getInterruptedDrive" + recordingDrive);
            return recordingDrive;
        } catch (Exception e) {
            // Failures of any kind are reported as no interrupted drive.
            CLog.e("DriveDb", "getInterruptedDrive", e);
            return null;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the newest open drive by start_ts, hidden or not, or null when none of the 100
     * newest rows is open.
     */
    public TripSummary getRecordingDriveSummary() {
        List<TripSummary> summaries = queryTripSummaries(TripState.RECORDING);
        if (summaries != null && summaries.size() > 0) {
            return summaries.get(0);
        }
        return null;
    }

    /**
     * SQLiteOpenHelper caches the opened database. The first call runs onCreate or onUpgrade as
     * needed.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    public List<TripSummary> getPendingDriveSummaries() {
        return queryTripSummaries((TripState) null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d("DriveDb", "Creating database");
        // New rows are hidden by default (is_hidden 1), and end_ts 0 marks a drive as still open.
        db.execSQL("CREATE TABLE pending_drives(" +
                "drive_id TEXT not null primary key, " +
                "is_manual_start INTEGER default 0, " +
                "is_hidden INTEGER default 1, " +
                "last_update_ts INTEGER not null, " +
                "start_ts INTEGER not null, " +
                "start_lat REAL default 0, " +
                "start_lon REAL default 0, " +
                "end_ts INTEGER default 0, " +
                "end_lat REAL default 0," +
                "end_lon REAL default 0," +
                "star_rating REAL default -1," +
                "trip_distance REAL default -1, " +
                "tz STRING not null," +
                "tag_mac_address TEXT default null," +
                "tag_trip_number INTEGER default -1," +
                "tag_connection_count INTEGER default -1" +
                ")"
        );
        // datasets has no uniqueness constraint, matching the table that the upgrade from version
        // 28 rebuilds.
        db.execSQL("CREATE TABLE datasets(dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null)");
    }

    private static final int OPEN_HELPER_VERSION = 30; // must increment if upgrading sqlite db
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 20 to 29 are migrated in steps that fall through to the current schema. For
        // example, from 25 the upgrade adds is_hidden, tag_trip_number and tag_connection_count
        // and rebuilds datasets. Any other old version drops both tables and recreates them,
        // losing their rows.
        if (newVersion != OPEN_HELPER_VERSION) {
            CLog.e("DriveDb", "someone updated the sqlite db version without updating OpenHelper");
            // basically if you modify the database_version, you *must*
            // add code here for moving from the old version to the new one.
            throw new SQLiteException("someone updated the sqlite db version in DriveManager without updating OpenHelper");
        }
        CLog.i("DriveDb", "Upgrading database " + oldVersion + "->" + newVersion);
        switch (oldVersion) {
            case 20:
            case 21:
            case 22:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_mac_address TEXT default null");
            case 23:
            case 24:
            case 25:
            case 26:
               db.execSQL("ALTER TABLE pending_drives ADD COLUMN is_hidden INTEGER default 1");
            case 27:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_trip_number INTEGER default -1");
            case 28:
                CLog.i("DriveDb", "Removing uniqueness constraint from datasets table");
                db.execSQL("DROP TABLE IF EXISTS datasets2;");
                // SQLite cannot drop a constraint in place, so the table is copied into a new
                // table without it and renamed back.
                db.execSQL("CREATE TABLE datasets2 (dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null);");
                db.execSQL("INSERT INTO datasets2 (dataset, drive_id, is_sent, ts) SELECT dataset, drive_id, is_sent, ts FROM datasets;");
                db.execSQL("DROP TABLE datasets;");
                db.execSQL("ALTER TABLE datasets2 RENAME TO datasets;");
            case 29:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_connection_count INTEGER default -1");
            // The only break in the migration chain, so each numbered case runs every later step.
            break;
            default:
                // just nuke all tables and start again.
                CLog.i("DriveDb", "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS pending_drives");
                db.execSQL("DROP TABLE IF EXISTS datasets");
                onCreate(db);
                break;
        }
    }

    /**
     * Starts a TickUploader sync whose callback only logs. The table and directory clearing below
     * runs in this call and does not depend on that callback.
     */
    synchronized void deregisterDevice() {
        CLog.d("DriveDb", "deregisterDevice");
        TickUploader.get(context).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean ok) {
                CLog.i("DriveDb", "TickUploader deregisterDevice finished");
            }
        });

        deleteTable("pending_drives");
        deleteTable("datasets");

        CurrentTripRecorder.getInstance(context).clearPendingDir();

    }

    /**
     * A null where clause deletes every row but keeps the table. Errors are logged as warnings and
     * not rethrown.
     */
    private void deleteTable(String name) {
        try {
            int cnt = getDb().delete(name, null, null);
            CLog.v("DriveDb", "deleteTable " + name + " rows=" + cnt);
        } catch (Exception e) {
            CLog.w("DriveDb", "deleteTable " + name + " " + e.getMessage());
        }
    }
    
    /**
     * Counts a drive as pending upload if it has any datasets row. Null drive ids are skipped.
     */
    private Set<String> getDriveIdsPendingUpload() {
        // get the set of DriveIds with a dataset...
        Cursor cursor = null;
        Set<String> hasDataset = new HashSet<>();
        try {
            cursor = getDb().query("datasets", new String[]{"drive_id"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                String driveId = cursor.getString(0);
                if (driveId != null) {
                    hasDataset.add(driveId);
                }
            }
            CLog.d("getDrivesPendingUpload", "count="+hasDataset.size());
        } catch (Exception e) {
            CLog.e("DriveDb","getDrivesPendingUpload", e);
            // Ignore here; the set keeps what was read so far.
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // On an error, whatever ids were read before it are returned.
        return hasDataset;
    }
}
