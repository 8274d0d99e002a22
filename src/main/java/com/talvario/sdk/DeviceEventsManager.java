/*
 * Keeps a bounded local history of device events. Each recorded tuple is handed to TupleWriter and
 * then stored in an SQLite table. A repeat of the newest row with the same event and blob is
 * folded into that row as a count instead of a new row. Pending rows are read back oldest first
 * with getPendingEvents and removed by row id with clearEvents once sent. The open helper is
 * created lazily on first use, and its synchronized methods share the insert, delete and coalesce
 * counters kept on the outer manager.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventsManager {

    /**
     * Column order matters because toTuple and insertTuple read cursor values by position: id is
     * 0, ts 1, event 2, last_event_end_ts 3, count 4 and blob 5.
     */
    private static final String[] COLUMNS = { "id", "ts", "event", "last_event_end_ts",
            "count", "blob" };

    private static DeviceEventsManager sInstance;

    private final Context context;
    private EventDatabase database;
    /**
     * Running totals used only for log lines; totalDeleted is reset to zero whenever the table is
     * cleared or emptied.
     */
    private int totalInserted = 0;
    private int totalDeleted = 0;
    private int totalCoalesced = 0;
    /**
     * Set after the first oversized blob is reported, so later drops in this instance are not
     * logged again.
     */
    private boolean loggedLongBlob = false;
    private final InternalConfiguration configuration;

    /**
     * Longest serialized blob that is stored with an event
     */
    private static final long BLOB_SIZE_MAX_THRESHOLD = 2 * 1024L; //2kb


    DeviceEventsManager(Context context, InternalConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Clears the entire events database.
     */
    public void clear() {
        getDatabase().clearAll();
    }

    /**
     * Dumps the entire contents of the events table to log.
     */
    public void dump() {
        getDatabase().dumpAll();
    }

    /**
     * TupleWriter receives the tuple even when storage is disabled, because insertTuple checks the
     * retention limit only after this call.
     */
    public void record(DeviceEventTuple tuple) {
        TupleWriter.write(tuple);
        CLog.v("DeviceEventsManager", "recorded in TupleWriter");

        getDatabase().insertTuple(tuple);
    }

    private synchronized EventDatabase getDatabase() {
        if (database == null) {
            database = new EventDatabase();
        }
        return database;
    }

    /**
     * Get a list of tuples from the database, oldest first.
     * */
    List<DeviceEventTuple> getPendingEvents() {
        return getDatabase().getRecent();
    }

    public void record(DeviceEvent deviceEvent) {
        record(new DeviceEventTuple(deviceEvent));
    }

    /**
     * Process-wide instance: the Context from the first call is kept, and contexts passed in later
     * calls are ignored.
     */
    static synchronized DeviceEventsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceEventsManager(
                    context, InternalConfiguration.get(context));
        }
        return sInstance;
    }

    void clearEvents(List<DeviceEventTuple> tuples) {
        getDatabase().deleteSent(tuples);
    }

    class EventDatabase extends SQLiteOpenHelper {

        EventDatabase() {
            super(context, "device_events.talvario.db", null, 1);
            CLog.d("DeviceEventsManager", "db init");
        }

        private SQLiteDatabase getWritableDb() {
            return getWritableDatabase();
        }

        synchronized void insertTuple(DeviceEventTuple tuple) {
            // A limit of zero or less turns storage off, so nothing is written and the counters
            // stay unchanged.
            int maxRetained = configuration.getMaxRetainedDeviceEvents();

            if (maxRetained <= 0) {
                CLog.di("DeviceEventsManager", "record", "Feature disabled");
                return;
            }

            String blobVal = null;
            if (tuple.blob != null) {
                blobVal = GsonHelper.getGson().toJson(tuple.blob);
                // The limit applies to the character count of the JSON string. A blob that
                // serializes to 2049 characters is stored as if it had none, while the event
                // itself is still kept.
                if (blobVal.length() > BLOB_SIZE_MAX_THRESHOLD) {
                    if (!loggedLongBlob) {
                        CLog.w("DeviceEventsManager", "Dropping long blob " + StringUtils.getShortenedString(blobVal) + " from " + tuple.event);
                        loggedLongBlob = true;
                    }
                    //drop blob entirely
                    blobVal = null;
                }
            }

            // check the last tuple
            Cursor cursor = null;
            try {
                // Only the newest row by ts is fetched, and the loop body runs at most once
                // because it either returns or breaks.
                cursor = getWritableDb().query("device_events", COLUMNS, null, null,
                        null, null, "ts desc", "1");
                while (cursor.moveToNext()) {
                    boolean sameEvent = tuple.event.getValue() == cursor.getInt(2); // event
                    // The row is reused only when the event code and the serialized blob both
                    // match, with two null blobs counting as equal. A different blob for the same
                    // event starts a new row.
                    if (sameEvent) {
                        // same blob, and blob is null
                        if ((blobVal == null && cursor.isNull(5))
                        // or same blob, and blob not null
                                || (blobVal != null && !cursor.isNull(5) && blobVal
                                        .equals(cursor.getString(5)))) {

                            // update it as a repeat. (last_event_end_ts,
                            // count)
                            totalCoalesced++;
                            ContentValues nv = new ContentValues();
                            // A row with no count stands for one occurrence, so the first repeat
                            // makes it 2; after that each repeat adds one, so 2 becomes 3.
                            int count = 2;
                            if (!cursor.isNull(4)) {
                                count = cursor.getInt(4) + 1;
                            }
                            nv.put("count", count);
                            // last_event_end_ts records the newest repeat while ts keeps the first
                            // occurrence, so the row's position in ts ordering does not move.
                            nv.put("last_event_end_ts", tuple.ts);
                            getWritableDb().update("device_events", nv, "id = ?",
                                    new String[] { cursor.getLong(0) + "" });
                            CLog.v("DeviceEventsManager", "Updated record for event " + tuple.event);
                            return;
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                // A failed lookup is only logged; the code falls through and inserts a new row
                // instead.
                CLog.e("DeviceEventsManager", "record query", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // else insert a new record
            totalInserted++;
            long nDeleted = 0;
            try {
                // Trims to the newest maxRetained - 1 rows by ts, so the insert below leaves at
                // most maxRetained. With a limit of 100, 99 rows survive and the table ends at
                // 100. With a limit of 1, LIMIT 0 empties the table first.
                nDeleted = getWritableDb().delete(
                        "device_events",
                        "id NOT IN (SELECT id from device_events ORDER BY ts DESC LIMIT "
                                + (maxRetained - 1) + ")", null);
                totalDeleted += nDeleted;
            } catch (Exception e) {
                // A failed trim is logged and the insert still goes ahead, so the table can exceed
                // the limit for that call.
                CLog.e("DeviceEventsManager", "record delete", e);
            }
            ContentValues cv = new ContentValues();
            cv.put("ts", tuple.ts);
            cv.put("event", tuple.event.getValue());
            // The blob column is left null when there was no blob or it was dropped as too long,
            // and the coalescing check above relies on that.
            if (blobVal != null) {
                cv.put("blob", blobVal);
            }

            getWritableDb().insert("device_events", null, cv);
            long rowCount = DatabaseUtils.queryNumEntries(getWritableDb(),
                    "device_events");
            if (rowCount >= maxRetained) {
                if (nDeleted > 0) {
                    CLog.i("DeviceEventsManager", "Reached max number of entries, " + maxRetained + ".  Older entries will be deleted");
                }
                else {
                    CLog.i("DeviceEventsManager", "Reached max number of entries, " + maxRetained);
                }
            }
            CLog.v("DeviceEventsManager", "inserted " + tuple + " rowCount=" + rowCount);

            // Logs a summary every max(limit / 10, 1) inserts, for example every 10th insert for a
            // limit of 100, or every insert for a limit under 20. It also logs while the trimmed
            // total since the last reset is exactly one.
            if (totalInserted % Math.max(maxRetained / 10, 1) == 0
                    || totalDeleted == 1) {
                CLog.i("DeviceEventsManager",
                        "Storing "
                                + DatabaseUtils.queryNumEntries(getWritableDb(),
                                "device_events") + " rows. Total inserted="
                                + totalInserted + " deleted=" + totalDeleted + " coalesced="
                                + totalCoalesced);
            }
        }

        synchronized void dumpAll() {
            int i = 0;
            // getRecent returns null both for an empty table and for a failed query, and both
            // cases print as empty.
            List<DeviceEventTuple> tuples = getRecent();
            if (tuples != null) {
                for (DeviceEventTuple tuple : tuples) {
                    CLog.i("DeviceEventsManager", i++ + " " + tuple);
                }
            } else {
                CLog.i("DeviceEventsManager", "Database is empty");
            }
        }

        synchronized List<DeviceEventTuple> getRecent() {
            Cursor cursor = null;
            try {
                // oldest tuple first
                cursor = getWritableDb().query("device_events", COLUMNS, null,
                        null, null, null, "ts asc", null);

                // Stays null until the first row is read, so callers get null rather than an empty
                // list when nothing is stored.
                ArrayList<DeviceEventTuple> tuples = null;
                while (cursor.moveToNext()) {
                    if (tuples == null) tuples = new ArrayList<>();
                    DeviceEventTuple et = toTuple(cursor);
                    tuples.add(et);
                }
                return tuples;
            } catch (Exception e) {
                CLog.e("DeviceEventsManager", "getRecent ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CLog.d("DeviceEventsManager", "Creating database");

            db.execSQL("CREATE TABLE device_events(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "ts INTEGER not null, event INTEGER not null, last_event_end_ts INTEGER, count INTEGER, blob TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 is accepted; for it the table is dropped and rebuilt, so stored
            // events are lost.
            if (newVersion != 1) {
                CLog.w("DeviceEventsManager", "someone updated the sqlite db version without updating OpenHelper");
                throw new SQLiteException(
                        "someone updated the sqlite db version without updating OpenHelper");
            }
            CLog.i("DeviceEventsManager", "Upgrading database");
            CLog.i("DeviceEventsManager", "Upgrading database by dropping tables and recreating.");
            db.execSQL("DROP TABLE IF EXISTS device_events");
            onCreate(db);
        }

        synchronized void deleteSent(List<DeviceEventTuple> tuples) {
            // A null list deletes nothing. Rows that are already gone add zero to the deleted
            // count and produce the mismatch warning below.
            if (tuples == null)
                return;
            int deleted = 0;
            for (DeviceEventTuple tuple : tuples) {
                deleted += getWritableDb().delete("device_events", "id = ?",
                        new String[] { tuple.rowId + "" });
            }
            CLog.i("DeviceEventsManager", "onMessageSent deleted " + deleted);
            int totalSize = tuples.size();
            if (totalSize != deleted) {
                CLog.w("DeviceEventsManager", "onMessageSent: expected to delete " + totalSize + " but deleted "
                        + deleted + " instead");
            }

            // When the table ends up empty, totalDeleted goes back to zero, so the summary for a
            // single trimmed row can fire again.
            long numEntries = DatabaseUtils.queryNumEntries(getWritableDb(), "device_events");

            // Reset the deletion count if we emptied the database
            if (numEntries == 0) {
                totalDeleted = 0;
            }
        }

        private DeviceEventTuple toTuple(Cursor cursor) {
            Map<String, Object> deserializedBlob = null;
            // A blob that fails to parse as a JSON object is logged and returned as null, so the
            // tuple is still built.
            if (!cursor.isNull(5)) { // blob
                try {
                    String blob = cursor.getString(5);
                    final Type type = new TypeToken<Map<String, Object>>(){}.getType();
                    deserializedBlob = GsonHelper.getGson().fromJson(blob, type);
                } catch (JsonSyntaxException e) {
                    CLog.di("DeviceEventsManager", "getTuple", e.toString());
                }
            }
            // Null last_event_end_ts and count columns stay null in the tuple instead of becoming
            // zero.
            return new DeviceEventTuple(cursor.getLong(0), // rowid
                    cursor.getLong(1), // ts
                    DeviceEvent.valueOf(cursor.getInt(2)), // event
                    cursor.isNull(3) ? null : (Long) cursor.getLong(3), // last_event_end_ts
                    cursor.isNull(4) ? null : (Integer) cursor.getInt(4), // count
                    deserializedBlob);
        }

        synchronized void clearAll() {
            try {
                // A null where clause deletes every row and returns how many were removed.
                int deleted = getWritableDb().delete("device_events", null, null);
                CLog.i("DeviceEventsManager", "Cleared " + deleted + " from database");
                totalDeleted = 0;
            } catch (Exception ex) {
                CLog.e("DeviceEventsManager", "Clear database", ex);
            }
        }
    }

}
