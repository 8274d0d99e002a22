/*
 * Keeps one process-wide SQLite connection to the trips database and owns its schema: drive_labels
 * holds per-drive labels, and trips holds ratings, scores and start and end geocode fields.
 * getDatabase opens the file once through this helper, which makes SQLiteOpenHelper call onCreate
 * for a new file or onUpgrade for an older one. onUpgrade walks older schemas forward step by
 * step. Every path from version 1 to 9 ends by rebuilding drive_labels so that its mode column
 * allows null. onCreate and the version 1–2 upgrade step also zero two sequence values kept in
 * shared preferences.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

class TripDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing files, so the switch
     * there must gain a case for the previous value in the same change.
     */
    private static final int DB_VERSION = 10;
    /**
     * Shared by every caller for the rest of the process; it is set on the first getDatabase call
     * and is never closed or reset in this class.
     */
    private static SQLiteDatabase database = null;
    private static final String TAG = "TripManagerDb";

    private TripDbHelper(Context context) {
        super(context, "trips.ui.talvario.db", null, DB_VERSION);
    }

    /**
     * Synchronized so two threads cannot both see null and open two connections. The context is
     * used only on the first call, and later calls get the cached database whatever they pass.
     * getWritableDatabase is what runs onCreate or onUpgrade, so a schema failure surfaces here on
     * first use.
     */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            // Creates the db
            TripDbHelper dbh = new TripDbHelper(context);
            database = dbh.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mode is already nullable here, so a new file starts with the drive_labels layout that
        // every upgrade path reaches through convertDriveLabelsTableModeToNull.
        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, mode INTEGER default null," +
                "is_dirty INTEGER not null default 0," +
                "business_mode INTEGER default null," +
                "business_note TEXT default null" +
                ")");
        db.execSQL("CREATE INDEX drive_labels_drive_id_idx on drive_labels(drive_id)");

        // Already has every column that the upgrade steps add, including star_rating_roads, the
        // geocode fields and passenger_score.
        db.execSQL("CREATE TABLE trips(drive_id TEXT not null primary key, state INTEGER default 0, " +
                "start_ts INTEGER not null, start_lat REAL default 0, start_lon REAL default 0, " +
                "end_ts INTEGER default 0, end_lat REAL default 0,end_lon REAL default 0," +
                "star_rating real default 0," +
                "processing_sequence INTEGER default -1," +
                "trip_distance REAL default -1, " +
                "tz TEXT not null," +
                "hide INTEGER default 0," +
                "hash TEXT default null," +
                "star_rating_accel real default 0," +
                "star_rating_brake real default 0," +
                "star_rating_turn real default 0," +
                "star_rating_speeding real default 0," +
                "star_rating_motion real default 0," +
                "night INTEGER default 0," +
                "tag_mac_address TEXT default null," +
                "primary_driver INTEGER default 0," +
                "passenger_star_rating real default 0," +
                "tag_only INTEGER default 0," +
                "classification_label INTEGER default 0," +
                "star_rating_night real default 0," +
                "star_rating_smoothness real default 0," +
                "star_rating_awareness real default 0," +
                "drive_score REAL DEFAULT 0," +
                "passenger_score REAL DEFAULT 0," +
                "stop_reason INTEGER default 1," +
                "star_rating_roads real default 0," +
                "start_geo_status INTEGER default 0," +
                "start_geo_locality TEXT default null," +
                "start_geo_admin_area TEXT default null," +
                "start_geo_country_code TEXT default null," +
                "end_geo_status INTEGER default 0," +
                "end_geo_locality TEXT default null," +
                "end_geo_admin_area TEXT default null," +
                "end_geo_country_code TEXT default null" +
                ")");
        db.execSQL("CREATE INDEX geocode_start_status_idx on trips(start_geo_status)");
        db.execSQL("CREATE INDEX geocode_end_status_idx on trips(end_geo_status)");
        // set the geocode status to 0 after a location update
        db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips " +
                "WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
                "BEGIN " +
                "UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; " +
                "END;");
        // Because of the WHEN test, moving end_lat from 51.5 to 51.6 sets end_geo_status back to
        // 0, while writing 51.5 again leaves the status unchanged; the start trigger works the
        // same way.
        db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips " +
                "WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
                "BEGIN " +
                "UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; " +
                "END;");
        // New files start both stored sequences at 0, as the version 1–2 upgrade step does.
        resetSequences();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so this exception rolls the
        // upgrade back and getWritableDatabase fails, leaving the file at its old version.
        if (newVersion != DB_VERSION) {
            // if this happens it means someone updated the sqlite db version without updating OpenHelper
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database " + oldVersion + "->" + newVersion);

        // fall-through switch statement to incrementally update the database
        switch (oldVersion) {
            // Each case group adds what the next version needed and then falls into the later
            // groups, so an older file replays every later step. For example, oldVersion 4 adds
            // star_rating_roads, then the geocode columns and triggers, then passenger_score, then
            // rebuilds drive_labels and stops at the break. oldVersion 9 only rebuilds
            // drive_labels.
            case 1:
            case 2:
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null");
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null");
                resetSequences();
                // fall through
            case 3:
            case 4:
                db.execSQL("ALTER TABLE trips ADD COLUMN star_rating_roads real default 0");
                // fall through
            case 5:
            case 6:
                // These columns and the two triggers match what onCreate builds, so versions 1 to
                // 6 end with the same geocode layout as a new file.
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_country_code TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_country_code TEXT default null");
                // set the geocode status to 0 after a location update
                db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips " +
                        "WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
                        "BEGIN " +
                        "UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; " +
                        "END;");
                db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips " +
                        "WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
                        "BEGIN " +
                        "UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; " +
                        "END;");
                // fall through
            case 7:
            case 8:
                db.execSQL("ALTER TABLE trips ADD COLUMN passenger_score real default 0");
                // Runs the case 9 step here as well, so versions 1 to 8 also reach a nullable mode.
                convertDriveLabelsTableModeToNull(db);
                // Stops here so that the default branch, which drops both tables, is not reached
                // from versions 1 to 8.
                break;
            case 9:
                convertDriveLabelsTableModeToNull(db);
                break;
            // Reached for any oldVersion without a case above. All label and trip rows are lost.
            // DROP TABLE also removes each table's indexes and triggers, so onCreate can recreate
            // them without name clashes, and it zeroes the stored sequences.
            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS drive_labels");
                db.execSQL("DROP TABLE IF EXISTS trips");
                onCreate(db);
        }
    }

    /**
     * Reads drive labels from sqlite, drops and recreates drive_labels table with mode columns to allow null
     * then stores settings back to the sqlite
     */
    private void convertDriveLabelsTableModeToNull(SQLiteDatabase db) {
        String table = "drive_labels";

        CLog.i("TripManagerDb", "convertDriveLabelsTableModeToNull");

        String idName = "drive_id";
        String modeName = "mode";
        String isDirtyName = "is_dirty";
        String businessModeName = "business_mode";
        String businessNoteName = "business_note";
        Cursor cursor = null;
        // Keyed by drive_id, so when several rows share one id, the row read last replaces the
        // earlier ones and is the only one written back.
        Map<String, TripLabel> drivesMap = new HashMap<>();

        try {
            // Retrieves content adding it to a cache.
            cursor = db.query(
                    table,
                    new String[]{
                            idName,
                            modeName,
                            isDirtyName,
                            businessModeName,
                            businessNoteName
                    }, null, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                String driveId = null;
                try {

                    driveId = cursor.getString(0);
                    UserTransportationMode mode = UserTransportationMode.getUserTransportationMode(cursor.getInt(1));
                    // A null column stays null, 1 becomes true and any other number becomes false;
                    // for example, a stored 2 reads as false and is written back as 0.
                    Boolean isBussinesRide = (cursor.isNull(3) ? null:(cursor.getInt(3)==1) ? true:false);
                    String businessNote = (cursor.isNull(4) ? null : cursor.getString(4));
                    TripLabel drive = new TripLabel(cursor.getString(1), mode, isBussinesRide, businessNote);

                    CLog.i(TAG, "Read " + driveId + "->" + drive);

                    drivesMap.put(driveId, drive);
                } catch (Exception e) {
                    // A row that throws while being read is logged and left out of drivesMap, so
                    // it is gone once the table is dropped below.
                    CLog.e(TAG, "Failed to read driveId=" + driveId, e);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // drop table and recreate with mode allowing null
        db.execSQL("DROP TABLE IF EXISTS drive_labels");
        // Same layout as onCreate. Restored rows get new _id values and the default is_dirty of 0,
        // since only drive_id, mode and the business fields are written.
        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, mode INTEGER default null," +
                "is_dirty INTEGER not null default 0," +
                "business_mode INTEGER default null," +
                "business_note TEXT default null" +
                ")");

        // store drives data back into db
        for (Map.Entry<String, TripLabel> entry : drivesMap.entrySet()) {
            try {
                ContentValues values = new ContentValues();
                values.put("drive_id", entry.getKey());
                values.put("mode", UserTransportationMode.getUserTransportationModeCode(entry.getValue().userTransportationMode));
                // The business fields are put only when set, so a null value falls back to the
                // column default of null.
                if (entry.getValue().business != null) {
                    values.put("business_mode", entry.getValue().business ? 1 : 0);
                }
                if (entry.getValue().businessNote != null) {
                    values.put("business_note", entry.getValue().businessNote);
                }

                // insert reports a failed row by returning -1 rather than throwing, so such a row
                // is skipped without reaching the log below.
                db.insert("drive_labels", null, values);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to read insert=" + entry.getKey(), e);
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void resetSequences() {
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putLong("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0L);
        editor.putLong("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0L);
        editor.apply();
    }

}
