/*
 * Keeps a local SQLite record of every tag the phone has dealt with. A tags table keyed by MAC
 * holds versions, battery, counters, connection time, the connect blacklist end time, session keys
 * and the JSON of the last server register request and response; a tag_companies table caches each
 * tag's company id. One instance from get() is shared, and its synchronized methods lock on it, so
 * a read and its follow-up write inside one method do not interleave with another synchronized
 * call. recordTagConnection stamps a row on each connection, while the key, blacklist and
 * server-state setters update an existing row or insert a placeholder with last_connection_ts 0.
 * Session keys pass through KeystoreHelper on the way in and out, and server messages round-trip
 * through Gson.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Database methods for storing the state of Tags that have been connected to ever
 */
class TagDb extends SQLiteOpenHelper {
    private static final String TAG = "TagDb";

    /**
     * Column order fixes the cursor indexes read in toTagSummary: 0 mac, 1 is_connected, 2 to 5
     * hardware then firmware major/minor, 6 battery, 7 last_connection_ts, 8 trip_count, 9
     * phone_connection_count, 10 beta, 11 app id, 15 tag_connection_count; reordering entries
     * would shift those reads without any error.
     */
    private static final String[] summaryColumns = new String[]{
        "mac",
        "is_connected",
        "hardware_version_major",
        "hardware_version_minor",
        "firmware_version_major",
        "firmware_version_minor",
        "battery",
        "last_connection_ts",
        "trip_count",
        "phone_connection_count",
        "firmware_version_beta",
        "firmware_version_app_id",
        "lat",
        "lon",
        "epoch",
        "tag_connection_count",
        "connect_blacklist_time",
    };

    /**
     * getSessionKeyFromDatabase adds 1 (plain key), 3 (hash) or 5 (encrypted key) to an offset of
     * 0 for primary or 1 for secondary, so these positions must stay as listed; for example the
     * secondary encrypted key is index 1 + 5 = 6.
     */
    private static final String[] sessionKeyColumns = new String[]{
        "mac",
        "primary_session_key",
        "secondary_session_key",
        "primary_session_key_hash",
        "secondary_session_key_hash",
        "primary_session_key_encrypted",
        "secondary_session_key_encrypted"
    };

    /**
     * getTagConnectionBlacklistTime reads index 1 of this projection, so the time must stay second
     * after mac.
     */
    private static final String[] blacklistColumns = new String[]{
        "mac",
        "connect_blacklist_time"
    };

    private static final String[] connectionCountColumns = new String[]{
            "phone_connection_count",
    };
    private final String[] macColumns = new String[]{
            "mac",
    };

    private final String[] companyIdColumns = new String[]{
            "company_id",
    };

    /**
     * Encrypts session keys before they are written and decrypts them when read; a failure on
     * either side is caught, falling back to plain storage on write or to a null key on read.
     */
    private final KeystoreHelper keyCipher;

    /**
     * The super call only records the file name and schema version 6; SQLiteOpenHelper opens the
     * file lazily, so the first getDatabase() call, inside clearConnectedTags, is what creates or
     * upgrades the tables through onCreate or onUpgrade. clearConnectedTags runs before keyCipher
     * is assigned, which works because it touches no key columns.
     */
    TagDb(Context context, KeystoreHelper keyCipher) {
        super(context, "tags.talvario.db", null, 6);
        CLog.d(TAG, "init");
        clearConnectedTags();
        this.keyCipher = keyCipher;

        cleanOldEntries();
    }

    private void cleanOldEntries() {
        long now = Clock.now();
        // 1209600000 ms is 14 days. Rows inserted as placeholders by
        // setTagConnectionBlacklistTime, saveTagSessionKeys, saveServerRequest or
        // saveServerResponse carry last_connection_ts 0, so they are removed here unless
        // recordTagConnection has since written a real time.
        long stale = now - 1209600000L;

        // The cutoff is bound as a string; the column's INTEGER affinity is applied to it in the
        // comparison, so SQLite compares the two numerically.
        int cnt = getDatabase().delete("tags", "last_connection_ts < ?", new String[]{""+stale});
        if (cnt>0) {
            CLog.i(TAG, "cleaning "+cnt+" tags from db");
        }

        // The company-id cache lifetime is read through Sp, with 14400000 ms (4 hours) given both
        // as a long and as a string; a tag_companies row is dropped once its update_ts, written by
        // setCompanyId, is older than now minus that lifetime.
        long cacheDuration = Sp.getPreferenceAsLong(Sp.get(),
                14400000L,
                "tag_company_id_cache_duration",
                "14400000");
        long compTagCutoff = now - cacheDuration;

        int comCnt = getDatabase().delete("tag_companies", "update_ts < ?", new String[]{""+compTagCutoff});
        if (comCnt>0) {
            CLog.i(TAG, "cleaning "+comCnt+" tag_companies from db");
        }
    }

    private static TagDb instance = null;
    /**
     * Lazily built singleton; the class lock makes concurrent first calls build only one helper.
     * The application context is stored so the long-lived instance holds no Activity, and the
     * context argument of later calls is ignored.
     */
    protected synchronized static TagDb get(Context context) {
        if (instance == null) {
            CLog.d(TAG, "get");
            KeystoreHelper keyCipher = KeystoreHelper.getInstance(context);
            instance = new TagDb(context.getApplicationContext(), keyCipher);
        }
        return instance;
    }

    /**
     * Resets one tag's registration state: the pending flag goes to 0 and both JSON columns become
     * NULL, so loadServerRequest and loadServerResponse then return null and
     * getPendingRegisterTagConnections stops listing the tag. A mac without a row changes nothing.
     */
    synchronized void clearServerState(String macAddress) {
        ContentValues values = new ContentValues();
        values.put("is_pending_register", 0);
        values.putNull("register_request");
        values.putNull("register_response");
        getDatabase().update("tags", values, "mac = ?", new String[]{macAddress});

        CLog.d(TAG, "clearServerState mac="+macAddress);
    }

    protected void blacklistTag(String mac, int durationSeconds) {
        // Only the log depends on the current state; the end time is rewritten either way, so a
        // repeat call replaces the current window with one counted from now.
        if (!isTagBlacklisted(mac)) {
            CLog.i(TAG, String.format(Locale.US, "Blacklisting tag %s for %d seconds ", mac, durationSeconds));
        }
        // Example: durationSeconds 300 with Clock.now() at 1,000,000 gives endTime 1,300,000;
        // isTagBlacklisted reports true until the clock reaches that value.
        long endTime = Clock.now() + (durationSeconds * 1000);
        setTagConnectionBlacklistTime(mac, endTime);
    }

    /**
     * Make it so that a phone disconnected from a tag will not try to delete a trip containing
     * that tag.
     */
    synchronized void clearConnectedTags() {
        // Called from the constructor and at the start of recordTagConnection, so after a
        // connection is recorded only that tag's row has is_connected = 1.
        CLog.d(TAG, "clearConnectedTags");
        ContentValues values = new ContentValues();
        values.put("is_connected", 0);
        getDatabase().update("tags", values, null, null);
    }

    TagSummary getConnectedTagSummary() {
        // Rows arrive newest first by last_connection_ts, so a connected tag is returned only if
        // it is also the newest row; an empty table, a failed list query (null) or a newest row
        // not flagged connected all give null.
        List<TagSummary> tagSummaries = getTagSummaryList();
        if (tagSummaries != null && tagSummaries.size() !=0) {
            // Only the first (most recently connected) tag is considered
            TagSummary tagSummary = tagSummaries.get(0);
            if (tagSummary.isConnected) {
                return tagSummary;
            }
        }

        return null;
    }

    public void dump() {
        // Logs each summary with its position in newest-first order, or a single line when the
        // table has no rows.
        int i=0;
        List<TagSummary> summaries = getTagSummaryList();
        for (TagSummary summary : summaries) {
            CLog.i(TAG, i+" "+summary);
            i++;
        }
        if (summaries.size()==0) {
            CLog.i(TAG, "Database is empty");
        }
    }

    protected synchronized void dumpFullDb() {
        CLog.i(TAG, "Dumping full tag db to logcat");
        Cursor c = null;
        try {
            // A null projection returns every column in table order; the fixed indexes below
            // follow the order written by onCreate, ending with connect_blacklist_time at 25.
            c = getDatabase().query(
                    "tags", null, null, null, null,
                    null, "last_connection_ts desc", null
            );
            while (c.moveToNext()) {
                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("mac=").append(c.getString(0)).append(" ");
                stringBuilder.append("is_connected=").append(c.getInt(1)).append(" ");
                stringBuilder.append("hardware_version_major=").append(c.getInt(2)).append(" ");
                stringBuilder.append("hardware_version_minor=").append(c.getInt(3)).append(" ");
                stringBuilder.append("firmware_version_major=").append(c.getInt(4)).append(" ");
                stringBuilder.append("firmware_version_minor=").append(c.getInt(5)).append(" ");
                stringBuilder.append("battery=").append(c.getInt(6)).append(" ");
                stringBuilder.append("last_connection_ts=").append(c.getLong(7)).append(" ");
                stringBuilder.append("trip_count=").append(c.getInt(8)).append(" ");
                stringBuilder.append("phone_connection_count=").append(c.getInt(9)).append(" ");
                stringBuilder.append("firmware_version_beta=").append(c.getInt(10)).append(" ");
                stringBuilder.append("firmware_version_app_id=").append(c.getInt(11)).append(" ");
                stringBuilder.append("lat=").append(c.getFloat(12)).append(" ");
                stringBuilder.append("lon=").append(c.getFloat(13)).append(" ");
                stringBuilder.append("epoch=").append(c.getInt(14)).append(" ");
                stringBuilder.append("tag_connection_count=").append(c.getInt(15)).append(" ");
                stringBuilder.append("is_pending_register=").append(c.getInt(16)).append(" ");
                stringBuilder.append("register_request=").append(c.getString(17)).append(" ");
                stringBuilder.append("register_response=").append(c.getString(18)).append(" ");
                stringBuilder.append("primary_session_key=").append(c.getString(19)).append(" ");
                stringBuilder.append("secondary_session_key=").append(c.getString(20)).append(" ");
                stringBuilder.append("primary_session_key_encrypted=").append(c.getString(21)).append(" ");
                stringBuilder.append("secondary_session_key_encrypted=").append(c.getString(22)).append(" ");
                stringBuilder.append("primary_session_key_hash=").append(c.getString(23)).append(" ");
                stringBuilder.append("secondary_session_key_hash=").append(c.getString(24)).append(" ");
                stringBuilder.append("connect_blacklist_time=").append(c.getLong(25));
                CLog.i(TAG, stringBuilder.toString());
            }
        } catch (Exception e) {
            // Any failure while reading ends the dump with one error log, and the finally block
            // still closes the cursor.
            CLog.e(TAG, "exception dumping full tag db", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null for a null mac, an empty list when the tag has no row, and otherwise up to two
     * entries, primary before secondary. A slot is listed only when its hash column is non-null,
     * and its key is the decrypted string, or null if decryption failed. Reading can also write,
     * because getSessionKeyFromDatabase rewrites a slot holding both plain and encrypted forms.
     */
    synchronized List<TagSessionKey> getTagSessionKeys(String macAddress) {
        List<TagSessionKey> sessionKeys = new ArrayList<TagSessionKey>();

        Cursor c = null;
        if (macAddress == null) {
            return null;
        }
        try {
            c = getDatabase().query("tags", sessionKeyColumns, "mac = ?",
                    new String[]{macAddress}, null, null, null);

            while (c.moveToNext()) {
                // Both slots are resolved before the hash checks, so the rewrite in
                // getSessionKeyFromDatabase runs for a slot even when its hash is NULL and it is
                // left out of the result.
                String key0 = getSessionKeyFromDatabase(c, true), hash0 = null;
                String key1 = getSessionKeyFromDatabase(c, false), hash1 = null;
                if (!c.isNull(3)) {
                    hash0 = c.getString(3);
                    sessionKeys.add(new TagSessionKey(key0, hash0));
                }
                if (!c.isNull(4)) {
                    hash1 = c.getString(4);
                    sessionKeys.add(new TagSessionKey(key1, hash1));
                }
                CLog.v(TAG, "getTagSessionKeys hash0"+hash0+" hash1 "+hash1);
            }
        } catch (Exception e) {
            // On an exception the keys collected so far are still returned, so a partial list is
            // possible.
            CLog.e(TAG, "getTagSessionKeys ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sessionKeys;
    }

    /**
     * Reads one row by mac and converts it like getTagSummaryList does; null when no row exists or
     * the query throws.
     */
    synchronized TagSummary getTagSummary(String macAddress) {

        Cursor c = null;
        try {
            long now = Clock.now();
            c = getDatabase().query("tags", summaryColumns, "mac=?",
                    new String[]{macAddress}, null, null, null, "1");

            if (c.getCount()>0) {
                c.moveToNext();
                return toTagSummary(c, now);
            }

        } catch (Exception e) {
            CLog.e(TAG, "getTagSummary ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Parses the stored register_request JSON back into an object; null when there is no row, the
     * column is NULL, or the query or parsing throws (logged). Each call builds a fresh object, so
     * changing it alters nothing stored until it is saved again.
     */
    synchronized TagConnectionRequest loadServerRequest(String macAddress) {

        Cursor c = null;
        try {
            c = getDatabase().query("tags", new String[]{ "register_request" }, "mac=?",
                    new String[]{macAddress}, null, null, null, "1");

            if (c.getCount()>0) {
                c.moveToNext();
                String req = c.getString(0);
                if (req == null) {
                    CLog.d(TAG, "loadServerRequest " + macAddress + " null");
                    return null;
                }
                TagConnectionRequest connectionRequest = GsonHelper.getGson().fromJson(req, new TypeToken<TagConnectionRequest>() {}.getType());
                CLog.d(TAG, "loadServerRequest " + macAddress + " " + connectionRequest);
                return connectionRequest;
            }

        } catch (Exception e) {
            CLog.e(TAG, "loadServerRequest ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Returns every tag row as a summary, newest last_connection_ts first; an empty table gives an
     * empty list, while any exception gives null.
     */
    protected synchronized List<TagSummary> getTagSummaryList() {
        Cursor c = null;
        try {
            long now = Clock.now();
            c = getDatabase().query("tags", summaryColumns, null, null, null,
                    null, "last_connection_ts desc", null);

            List<TagSummary> tagSummaries = new ArrayList<TagSummary>();
            while (c.moveToNext()) {
                tagSummaries.add(toTagSummary(c, now));
            }
            return tagSummaries;
        } catch (Exception e) {
            CLog.e(TAG, "getTagSummaryList ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Worked out on every call from the stored end time, so expiry needs no cleanup: once
     * Clock.now() reaches the end time the tag is free again. 0 is what
     * getTagConnectionBlacklistTime returns for a missing row or a failed query, and counts as not
     * blacklisted.
     */
    protected boolean isTagBlacklisted(String mac) {
        long endTime = getTagConnectionBlacklistTime(mac);
        long now = Clock.now();
        if (endTime == 0) {
            return false;
        }
        // Example: endTime 5000 with now 4999 gives true; with now 5000 it gives false.
        return now < endTime;
    }

    /**
     * Same lookup and parse as loadServerRequest but for register_response;
     * clearServerInstructions and recordPulledMissingChunk edit the returned copy and write it
     * back through saveServerResponse.
     */
    protected synchronized TagConnectionResponse loadServerResponse(String macAddress) {

        Cursor c = null;
        try {
            c = getDatabase().query("tags", new String[]{ "register_response" }, "mac=?",
                    new String[]{macAddress}, null, null, null, "1");

            if (c.getCount()>0) {
                c.moveToNext();
                String req = c.getString(0);
                if (req == null) {
                    CLog.d(TAG, "loadServerResponse " + macAddress + " null");
                    return null;
                }
                TagConnectionResponse connectionResponse = GsonHelper.getGson().fromJson(req, new TypeToken<TagConnectionResponse>() {}.getType());
                CLog.d(TAG, "loadServerResponse " + macAddress + " " + connectionResponse);
                return connectionResponse;
            }

        } catch (Exception e) {
            CLog.e(TAG, "loadServerResponse ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Runs when the database file is first created, and from the default upgrade branch. mac is
     * the primary key, so the update-then-insert paths elsewhere keep one row per tag;
     * last_connection_ts is NOT NULL, which is why every insert outside recordTagConnection
     * supplies 0. battery defaults to -1 and connect_blacklist_time to NULL. update_ts in
     * tag_companies drives expiry in cleanOldEntries.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        CLog.d(TAG, "Creating database");
        database.execSQL(
            "CREATE TABLE tags" +
                '(' +
                "mac TEXT not null primary key, " +
                "is_connected INTEGER default 0, " +
                "hardware_version_major INTEGER default 0, " +
                "hardware_version_minor INTEGER default 0, " +
                "firmware_version_major INTEGER default 0, " +
                "firmware_version_minor INTEGER default 0, " +
                "battery INTEGER default -1, " +
                "last_connection_ts INTEGER not null, " +
                "trip_count INTEGER default 0, " +
                "phone_connection_count INTEGER default 0, " +
                "firmware_version_beta INTEGER default 0, " +
                "firmware_version_app_id INTEGER default 15677," +
                "lat REAL default 0," +
                "lon REAL default 0," +
                "epoch INTEGER default 0," +
                "tag_connection_count INTEGER default 0," +
                "is_pending_register INTEGER default 0," +
                "register_request TEXT," +
                "register_response TEXT, " +
                "primary_session_key TEXT default null, " +
                "secondary_session_key TEXT default null, " +
                "primary_session_key_encrypted TEXT default null, " +
                "secondary_session_key_encrypted TEXT default null, " +
                "primary_session_key_hash TEXT default null, " +
                "secondary_session_key_hash TEXT default null, " +
                "connect_blacklist_time INTEGER default null" +
                " )");

        database.execSQL(
                "CREATE TABLE tag_companies" +
                '(' +
                "mac TEXT not null primary key, " +
                "company_id INTEGER not null default 0, " +
                "update_ts INTEGER not null" +
                ')');
    }

    /**
     * Any target version other than 6 aborts with SQLiteException, so changing the version passed
     * to super also means editing this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion != 6) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database");
        //
        // ADD UPGRADE CASES AS NEEDED
        //
        switch (oldVersion) {
            // Cases fall through so an older version applies every later step in order: 1 or 2
            // create tag_companies, add connect_blacklist_time, then the two encrypted key
            // columns; 4 starts at the blacklist column; 5 adds only the encrypted columns.
            // Version 3 and any other value reach default, which drops both tables and rebuilds
            // them empty, discarding stored tags and keys.
            case 1:
            case 2:
                database.execSQL(
                        "CREATE TABLE tag_companies" +
                                '(' +
                                "mac TEXT not null primary key, " +
                                "company_id INTEGER not null default 0, " +
                                "update_ts INTEGER not null" +
                                ')');
                // fall through
            case 4:
                database.execSQL("ALTER TABLE tags" +
                        " ADD COLUMN connect_blacklist_time INTEGER default null");
                // fall through
            case 5:
                // Add the columns for the encrypted session keys
                database.execSQL("ALTER TABLE tags" +
                        " ADD COLUMN primary_session_key_encrypted TEXT default null");
                database.execSQL("ALTER TABLE tags" +
                        " ADD COLUMN secondary_session_key_encrypted TEXT default null");
                // This break keeps the version 5 path, and every path falling into it, out of the
                // dropping default branch.
                break;
            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                database.execSQL("DROP TABLE IF EXISTS tags");
                database.execSQL("DROP TABLE IF EXISTS tag_companies");
                onCreate(database);
                break;
        }
    }

    /**
     * Returns the cached company id, or -1 when no tag_companies row exists or the query throws;
     * setCompanyId never stores a negative value, so -1 cannot be mistaken for a stored id. An
     * expired row is still returned until cleanOldEntries deletes it, and that only runs in the
     * constructor.
     */
    synchronized short getCompanyId(String macAddress) {
        Cursor c = null;
        try {
            c = getDatabase().query("tag_companies", companyIdColumns, "mac=?",
                    new String[]{macAddress}, null, null, null, "1");

            if (c.getCount()>0) {
                c.moveToNext();
                short companyId = c.getShort(0);
                CLog.d(TAG, "getCompanyId mac="+macAddress+" companyId="+companyId);
                return companyId;
            }
            CLog.d(TAG, "getCompanyId mac="+macAddress+" no companyId found");

        } catch (Exception e) {
            CLog.e(TAG, "getCompanyId ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }

    /**
     * mac is the primary key, so at most one row matches and the loop returns on its first pass; a
     * missing row or a failure gives 0.
     */
    synchronized long getTagConnectionBlacklistTime(String macAddress) {
        Cursor c = null;
        try {
            c = getDatabase().query("tags", blacklistColumns, "mac = ?",
                    new String[]{macAddress}, null, null, null);

            while (c.moveToNext()) {
                return c.getLong(1);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagConnectionBlacklistTime ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Empties both tables but keeps the schema; if the first delete throws, the second is skipped
     * and the error is only logged.
     */
    synchronized void clearTagDatabase() {
        try {
            int cnt = getDatabase().delete("tags", null, null);
            CLog.i(TAG, "Cleared "+cnt+" from tag database");
            cnt = getDatabase().delete("tag_companies", null, null);
            CLog.i(TAG, "Cleared "+cnt+" from tag companies database");
        } catch (Exception ex) {
            CLog.e(TAG, "Clear tag database", ex);
        }
    }

    /**
     * Update connection count and trip count
     */
    synchronized void recordTagConnection(TagStatus status, long connectionTs) {
        // Clearing every flag first leaves this tag as the only connected one. The status fields
        // overwrite whatever the row held; tag_connection_count is copied from the tag's report,
        // while phone_connection_count is this database's own counter, bumped below.
        clearConnectedTags();

        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            values.put("last_connection_ts", connectionTs);
            values.put("is_connected", 1);
            values.put("hardware_version_major", status.getHardwareVersion().major);
            values.put("hardware_version_minor", status.getHardwareVersion().minor);
            values.put("firmware_version_major", status.getCurrentFirmwareVersion().major);
            values.put("firmware_version_minor", status.getCurrentFirmwareVersion().minor);
            values.put("firmware_version_beta", status.getCurrentFirmwareVersion().beta);
            values.put("tag_connection_count", status.getCountConnections());
            values.put("trip_count", status.getTripCount());

            c = getDatabase().query("tags", connectionCountColumns, "mac=?",
                    new String[]{""+status.getTagMacAddress()}, null, null, null, "1");

            // Existing row: a stored count of 4 becomes 5 and is written together with the status
            // values in one update.
            if (c.getCount()>0) {
                c.moveToNext();
                int count = c.getInt(0);
                // A negative count restarts counting at 1
                if (count < 0) {
                    count = 1;
                } else {
                    count += 1;
                }

                values.put("phone_connection_count", count);
                getDatabase().update("tags", values, "mac = ?", new String[]{status.tagMacAddress});
                CLog.d(TAG, "recordTagConnection mac=" + status.tagMacAddress + " count=" + count);
                return;
            }

            // So this is the first time we've connected to this Tag so we create a new record for it
            values.put("mac", status.getTagMacAddress());
            values.put("phone_connection_count", 1);
            CLog.d(TAG, "recordTagConnection mac=" + status.getTagMacAddress() + " first connect");
            getDatabase().insert("tags", null, values);
        } catch (Exception ex) {
            // On failure the flags cleared at the start stay cleared, so no tag is marked
            // connected.
            CLog.e(TAG, "recordTagConnection", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Get a list of tag mac addresses currently on record with a pending connection.
     * @return list of mac addresses
     */
    synchronized List<String> getPendingRegisterTagConnections() {
        // query for all tags where is_pending_register is true
        // return the list
        ArrayList<String> macs = null;
        // Returns null, not an empty list, when no tag is pending or the query fails; otherwise
        // the macs come newest connection first.
        Cursor c = null;
        try {
            c = getDatabase().query("tags", macColumns, "is_pending_register=1", null,
                    null, null, "last_connection_ts desc", null);

            while (c.moveToNext()) {
                String mac = c.getString(0);
                if (macs == null) {
                    macs = new ArrayList<String>();
                }
                macs.add(mac);

                CLog.v(TAG, "getPendingRegisterTagConnections "+mac);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingRegisterTagConnections ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return macs;
    }

    /**
     * getWritableDatabase opens the file on first use, creating or upgrading it, and hands back
     * the same open handle afterwards, so methods can call this repeatedly.
     */
    SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Reads the cursor's current row by summaryColumns index. The hardware version has only major
     * and minor, with 0 for the other two parts; the firmware version adds beta (10) and app id
     * (11). tag_connection_count (15) is passed before phone_connection_count (9). The blacklist
     * flag needs a second query via isTagBlacklisted while the caller's cursor is still open; Java
     * monitors are reentrant, so that nested synchronized call does not deadlock.
     */
    private TagSummary toTagSummary(Cursor c, long now) {
        String macAddr = c.getString(0);
        TagSummary tagSummary = new TagSummary(
                macAddr,
                c.getInt(1) == 1,
                new Version((short) c.getInt(2), (short) c.getInt(3), (short) 0, (short) 0),
                new Version((short) c.getInt(4), (short) c.getInt(5), (short) c.getInt(10), (short) c.getInt(11)),
                c.getInt(6),
                c.getLong(7),
                c.getInt(8),
                c.getInt(15),
                c.getInt(9),
                isTagBlacklisted(macAddr));
        return tagSummary;
    }

    /**
     * Probe then write: if the row exists only connect_blacklist_time is updated; otherwise a
     * placeholder row is inserted holding just mac, the end time and last_connection_ts 0.
     */
    synchronized void setTagConnectionBlacklistTime(String mac, long time) {
        ContentValues values;
        Cursor c = null;
        try {
            CLog.i(TAG, "setTagConnectionBlacklistTime " + mac + " time " + String.valueOf(time));
            values = new ContentValues();
            values.put("connect_blacklist_time", time);
            c = getDatabase().query("tags", blacklistColumns, "mac = ?",
                    new String[] { mac }, null, null, null);
            if (c.getCount() > 0) {
                getDatabase().update("tags", values, "mac = ?",
                        new String[]{ mac});
                return;
            } else {
                values.put("mac", mac);
                // We need to pass a consistent last connection time, so we pass a time equivalent
                // to epoch time
                values.put("last_connection_ts", 0);
                getDatabase().insert("tags", null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "setTagConnectionBlacklistTime ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null mac returns before anything is read or written.
     */
    synchronized void saveTagSessionKeys(String mac,
                                         TagSessionKey key0,
                                         TagSessionKey key1) {
        Cursor c = null;
        try {
            if (mac == null) {
                CLog.d(TAG, "No mac address, skipping");
                return;
            }
            // Reading first can itself rewrite the row, when getSessionKeyFromDatabase finds both
            // forms of a key.
            List<TagSessionKey> lastValues = getTagSessionKeys(mac);
            List<TagSessionKey> currentValues = new ArrayList<TagSessionKey>();
            currentValues.add(key0);
            currentValues.add(key1);

            // If both key0 and key1 are the same as if they are in the database, do nothing
            if (currentValues.equals(lastValues)) {
                CLog.v(TAG, "saveTagSessionKeys unchanged: "+mac+" key0 "+key0+" key1 "+key1);
                return;
            }

            // If either value is not in the database, add it to the database
            CLog.i(TAG, "saveTagSessionKeys "+mac+" key0 "+key0+" key1 "+key1);


            ContentValues values;
            values = new ContentValues();
            putSessionKeyValues("primary", values, key0);
            putSessionKeyValues("secondary", values, key1);

            if (values.size() == 0) {
                // Nothing to save.
                return;
            }

            // The same probe-then-write as setTagConnectionBlacklistTime: all six key columns are
            // updated on an existing row, or a placeholder row with last_connection_ts 0 is
            // inserted.
            c = getDatabase().query("tags", sessionKeyColumns, "mac = ?",
                    new String[]{ mac}, null, null, null);
            if (c.getCount() > 0) {
                getDatabase().update("tags", values, "mac = ?",
                        new String[]{mac});
                return;
            } else {
                values.put("mac", mac);
                // We need to pass a consistent last connection time, so we pass a time equivalent
                // to epoch time
                values.put("last_connection_ts", 0);
                getDatabase().insert("tags", null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "saveTagSessionKeys ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Write a key into a content values, encrypting it first.
     * @param prefix "primary" or "secondary"
     * @param values the content values to write into
     * @param tagSessionKey key and hash. If strings are non-null, they are encrypted and
     *                      written to the DATABASE. Otherwise the DATABASE entries are set to NULL.
     */
    private synchronized void putSessionKeyValues(String prefix, ContentValues values, TagSessionKey tagSessionKey) {
        // Each call sets all three columns of one slot, so a stored slot is either fully NULL or a
        // hash with exactly one of the plain or encrypted key. For example, prefix "secondary"
        // writes secondary_session_key, secondary_session_key_encrypted and
        // secondary_session_key_hash. A key object missing either string clears the whole slot.
        String column = prefix + "_session_key";
        String encryptedColumn = prefix + "_session_key_encrypted";
        String hashColumn = prefix + "_session_key_hash";
        if (tagSessionKey == null ||
                tagSessionKey.key_b64 == null ||
                tagSessionKey.hash_b64 == null) {
            values.putNull(encryptedColumn);
            values.putNull(column);
            values.putNull(hashColumn);
        } else {
            // On success the plain column is nulled so only the encrypted form stays stored. On
            // failure the encrypted column is nulled, so only the new plain value stays stored.
            try {
                String encryptedValue = keyCipher.encryptString(tagSessionKey.key_b64);
                values.put(encryptedColumn, encryptedValue);
                values.putNull(column);
            } catch (Exception e) {
                CLog.w(TAG, "saveTagSessionKeyToContentValues " + e.getMessage());

                // Fall back to storing the key unencrypted
                values.putNull(encryptedColumn);
                values.put(column, tagSessionKey.key_b64);
            }
            values.put(hashColumn, tagSessionKey.hash_b64);
        }
    }

    /**
     * Decrypt and return a tag session key from the DATABASE.
     * If both an unencrypted and an encrypted key are present, the row is rewritten without the unencrypted key.
     * @param c a Cursor reading from the DATABASE
     * @param primary true for the primary key, false for the secondary key
     * @return the session key string, decrypted. null if the value in the DATABASE is null.
     */
    private synchronized String getSessionKeyFromDatabase(Cursor c, boolean primary) {
        // Expects a cursor positioned on a row read with sessionKeyColumns. For the secondary
        // slot, offset 1 reads the plain key at 2, the encrypted key at 6 and the hash at 4. When
        // both forms are present the plain key goes back through putSessionKeyValues, which
        // re-encrypts it and nulls the plain column; if that encryption fails the row keeps the
        // plain key and loses the encrypted one. The value returned still comes from what was read
        // before that update.
        int keyOffset;
        if (primary) {
            keyOffset = 0;
        } else {
            keyOffset = 1;
        }
        String unencryptedKey = c.getString(keyOffset+1);
        String encryptedKey = c.getString(keyOffset+5);
        if (unencryptedKey != null && encryptedKey != null) {
            // Delete any unencrypted session keys that are currently in the database
            CLog.di(TAG, "getSessionKeyStringFromDatabase", "Removing unnecessary unencrypted session key from database");
            String mac = c.getString(0);
            String hash = c.getString(keyOffset + 3);
            ContentValues values = new ContentValues();
            putSessionKeyValues(primary ? "primary" : "secondary", values, new TagSessionKey(unencryptedKey, hash));
            if (c.getCount() > 0) {
                getDatabase().update("tags", values, "mac = ?", new String[]{mac});
            } else {
                CLog.w(TAG, "Cursor has no rows but is trying to update the database");
            }
        }
        // The plain value is used only when no encrypted form is stored; a decryption failure
        // returns null, which getTagSessionKeys still pairs with the stored hash.
        if (encryptedKey == null) {
            return unencryptedKey;
        } else {
            try {
                return keyCipher.decryptString(encryptedKey);
            } catch (Exception e) {
                CLog.e(TAG, "getSessionKeyStringFromDatabase decryption failed"+e);
                return null;
            }
        }
    }

    /**
     * Write a new server request into the pending table.
     * @param req request
     */
    synchronized void saveServerRequest(TagConnectionRequest req) {
        // Marks the tag as awaiting registration and stores the request as JSON;
        // update-then-insert keeps one row per mac. The logged n is the update count, so 0 means a
        // placeholder row was inserted. Only JsonSyntaxException is caught, so an exception thrown
        // by update reaches the caller.
        try {
            int n;
            ContentValues values = new ContentValues();
            values.put("is_pending_register", 1);
            values.put("register_request", GsonHelper.getGson().toJson(req, new TypeToken<TagConnectionRequest>() {}.getType()));
            n = getDatabase().update("tags", values, "mac = ?", new String[]{req.tagMacAddress});
            if (n == 0) {
                values.put("mac", req.tagMacAddress);
                // We need to pass a consistent last connection time, so we pass 0
                values.put("last_connection_ts", 0);
                getDatabase().insert("tags", null, values);
            }

            CLog.d(TAG, "saveServerRequest mac=" + req.tagMacAddress + " " + n);
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerRequest", e);
        }
    }

    /**
     * Save the response to the database
     * @param mac the tag mac address
     * @param clearPending whether to clear the pending register flag
     * @param resp the response message to store
     */
    synchronized void saveServerResponse(String mac, boolean clearPending, TagConnectionResponse resp) {
        // Overwrites the stored response JSON. With clearPending false an existing row keeps its
        // pending flag, and a newly inserted row ends up with 0 either way, explicitly or by
        // column default. Only JsonSyntaxException is caught.
        try {
            ContentValues values = new ContentValues();
            if (clearPending) {
                values.put("is_pending_register", 0);
            }
            values.put("register_response", GsonHelper.getGson().toJson(resp, new TypeToken<TagConnectionResponse>() {}.getType()));
            if (getDatabase().update("tags", values, "mac = ?", new String[]{mac}) == 0) {
                values.put("mac", mac);
                // We need to pass a consistent last connection time, so we pass 0
                values.put("last_connection_ts", 0);
                getDatabase().insert("tags", null, values);
            }

            CLog.d(TAG, "saveServerResponse mac=" + mac);
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerResponse", e);
        }
    }

    synchronized void clearServerInstructions(String mac) {
        // Read-modify-write on the stored response: the instructions are emptied and saved back
        // with the pending flag untouched. Nothing is written when there is no response or no
        // instructions, and holding the lock across load and save keeps other synchronized writers
        // from interleaving.
        TagConnectionResponse resp = loadServerResponse(mac);
        if (resp!=null && resp.instructions != null && resp.instructions.size() != 0) {
            resp.instructions.clear();
            saveServerResponse(mac, false/*clearPending*/, resp);
        }
    }

    synchronized void recordPulledMissingChunk(String mac, LogChunkDesc chunkDesc) {
        // Removes the first entry equal to chunkDesc from the stored missing-chunk list and saves
        // the shorter response, so a later load no longer lists that chunk. A missing response, an
        // empty list or no equal entry only logs an error and writes nothing.
        TagConnectionResponse resp = loadServerResponse(mac);
        if (resp==null
            || resp.missingLogChunks ==null
            || resp.missingLogChunks.size()==0)
        {
            CLog.e(TAG, "recordPulledMissingChunk: could not find server response");
            return;
        }
        if (resp.missingLogChunks.remove(chunkDesc)) {
            CLog.v(TAG, "recordPulledMissingChunk: removed chunk "+chunkDesc);
            saveServerResponse(mac, false/*clearPending*/, resp);
        } else {
            CLog.e(TAG, "recordPulledMissingChunk: could not find chunk "+chunkDesc);
        }
    }

    /**
     * Write the battery level to the database. Only an existing tag row is updated.
     *
     * @param macAddress the tag mac address
     * @param battery percent battery level (0-100). The column defaults to -1.
     */
    synchronized void setTagBatteryLevel(String macAddress, int battery) {
        ContentValues values = new ContentValues();
        values.put("battery", battery);
        // A logged count of 0 means the mac had no row and the level was not stored.
        int rowsUpdated = getDatabase().update("tags", values, "mac = ?", new String[]{macAddress});
        CLog.d(TAG, "setTagBatteryLevel mac=" + macAddress + " level=" + battery + " count=" + rowsUpdated);
    }

    /**
     * Write the companyId to the database. If the tag is not yet in the database it is
     * added to it.
     *
     * @param macAddress the tag mac address
     * @param companyId the tag's company id. If companyId is invalid, i.e. < 0, nothing is written.
     */
    synchronized void setCompanyId(String macAddress, short companyId) {
        // If the company id is not valid, i.e. < 0 then don't write it
        if (companyId < 0) {
            CLog.e(TAG, "setCompanyId: tagMacAddress=" + macAddress + " companyId=" + companyId);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("company_id", companyId);
        // update_ts is refreshed on every write, restarting the lifetime that cleanOldEntries
        // checks; update-then-insert keeps one row per mac.
        values.put("update_ts", Clock.now());
        int rowsUpdated = getDatabase().update("tag_companies", values, "mac = ?", new String[]{macAddress});
        if (rowsUpdated==0) {
            values.put("mac", macAddress);
            getDatabase().insert("tag_companies", null, values);
        }
        CLog.d(TAG, "setCompanyId mac=" + macAddress + " companyId=" + companyId);
    }
}
