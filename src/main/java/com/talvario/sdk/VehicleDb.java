/*
 * Caches vehicles in a local SQLite table and fronts the vehicle-related server endpoints through
 * PassThruRequester. One instance from get is shared, and the query and update methods synchronize
 * on it, so reads and the multi-step merge in setVehicles do not interleave. Responses from
 * getVehicles and putVehicle are written into the table through setVehicles before the caller's
 * observer sees them, which also deletes cached vehicles the server no longer returns. Rows map to
 * Vehicle objects by position through vehicleColumns and readVehicle, and dates are stored as
 * epoch milliseconds with 0 meaning no date.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleType;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.GsonHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

// This code is thread safe, but cached data may change across calls to methods
public class VehicleDb extends SQLiteOpenHelper {
    /**
     * A single comma-joined string acting as the whole projection. Its order must match the
     * indices in readVehicle and the columns created in onCreate, so adding a column means
     * changing all three.
     */
    private static final String[] vehicleColumns = new String[]{
            "short_vehicle_id," +
                    "vehicle_id," +
                    "registration," +
                    "vin," +
                    "make," +
                    "model," +
                    "nickname," +
                    "power_ratio," +
                    "vehicle_type," +
                    "allow_all_drivers," +
                    "primary_driver_short_user_id," +
                    "icon_id," +
                    "policy_number," +
                    "group_id," +
                    "tag_mac_address," +
                    "tag_link_date," +
                    "tag_is_active," +
                    "effective_date," +
                    "expiration_date," +
                    "start_recording_date"
    };
    private static final String[] shortVehicleIdColumns = new String[]{
            "short_vehicle_id"
    };
    private static final String[] tagMacColumns = new String[]{
            "tag_mac_address"
    };
    /**
     * Created lazily by get and kept for the rest of the process.
     */
    private static VehicleDb instance;
    private final PassThruRequester passThruRequester;

    /**
     * Opens vehicles.talvario.db at schema version 1 with the default cursor factory;
     * SQLiteOpenHelper defers creation or upgrade until the first getDb call.
     */
    VehicleDb(Context c, PassThruRequester passThruRequester) {
        super(c, "vehicles.talvario.db", null, 1);
        this.passThruRequester = passThruRequester;
        CLog.d("VehicleDb", "init");
    }

    /**
     * Synchronized on the class so concurrent first calls build one instance; only the Context
     * from the first call is used, later ones are ignored.
     */
    public synchronized static VehicleDb get(Context c) {
        if (instance == null) {
            CLog.d("VehicleDb", "get");
            instance = new VehicleDb(c, PassThruRequester.get(c));
        }
        return instance;
    }

    /**
     * Same query as getCachedVehicles, but delivers the whole list as one onNext followed by
     * onComplete; an empty table yields an empty list rather than no item.
     */
    synchronized void emitVehicles(ObservableEmitter<List<Vehicle>> emitter) {
        List<Vehicle> vehicles = new ArrayList<Vehicle>();
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, null, null, null, null, null);
            while (c.moveToNext()) {
                Vehicle vehicle = readVehicle(c);
                vehicles.add(vehicle);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        emitter.onNext(vehicles);
        emitter.onComplete();
    }

    /**
     * Logs each cached vehicle with its zero-based position, or one line saying the table is
     * empty.
     */
    public void dump() {
        int index = 0;
        List<Vehicle> vehicles = getCachedVehicles();
        for (Vehicle vehicle : vehicles) {
            CLog.i("VehicleDb", index + " " + vehicle);
            index++;
        }
        if (vehicles.size() == 0) {
            CLog.i("VehicleDb", "Database is empty");
        }
    }

    public synchronized List<Vehicle> getCachedVehicles() {
        Cursor c = null;
        List<Vehicle> vehicles = new ArrayList<Vehicle>();
        try {
            c = getDb().query("vehicles", vehicleColumns, null, null, null, null, null);
            while (c.moveToNext()) {
                Vehicle vehicle = readVehicle(c);
                vehicles.add(vehicle);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return vehicles;
    }

    /**
     * SQLiteOpenHelper keeps one open database and returns it on each call, so this is cheap to
     * call repeatedly.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /**
     * Returns a fresh mutable list, which setVehicles edits to track which cached ids were missing
     * from incoming data.
     */
    public synchronized List<Long> getShortVehicleIds() {
        Cursor c = null;
        try {
            c = getDb().query("vehicles", shortVehicleIdColumns, null, null, null, null, null);
            List<Long> vals = new ArrayList<Long>();
            while (c.moveToNext()) {
                vals.add(c.getLong(0));
            }
            return vals;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Passed straight to the server; no local table is read or written.
     */
    public void getTagLinkState(TagsLinkStateRequest request, Observer<TagsLinkStateResponse> responseObserver) {
        passThruRequester.post("/mobile/v3/get_tags_link_state", request, TagsLinkStateRequest.class, TagsLinkStateResponse.class, responseObserver);
    }

    public synchronized List<String> getTagMacAddresses() {
        Cursor c = null;
        try {
            // Rows without a linked tag are filtered in SQL, so only non-null addresses are
            // returned.
            c = getDb().query("vehicles", tagMacColumns, "tag_mac_address is not null", null, null, null, null);
            List<String> vals = new ArrayList<String>();
            while (c.moveToNext()) {
                vals.add(c.getString(0));
            }
            return vals;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks up by primary key with a limit of 1, the id bound as a string argument; returns null
     * when no row matches.
     */
    public synchronized Vehicle getVehicle(long shortVehicleId) {
        Cursor c = null;
        try {
            c = getDb().query("vehicles",
                    vehicleColumns,
                    "short_vehicle_id=?",
                    new String[]{"" + shortVehicleId},
                    null,
                    null,
                    null,
                    "1");
            if (c.getCount() > 0) {
                // From the cursor's initial position, moveToNext lands on the first and only row.
                c.moveToNext();
                return readVehicle(c);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void getVehicleLocations(Observer<VehicleLocations> observer) {
        passThruRequester.get("/mobile/v3/get_tag_locations", VehicleLocations.class, observer);
    }

    /**
     * The wrapper stores the server list through setVehicles before forwarding it, so an observer
     * reading the cache in onNext already sees the new data; a null or empty list clears the
     * table.
     */
    public void getVehicles(Observer<Vehicles> vehicleObserver) {
        passThruRequester.get("/mobile/v3/get_vehicles_v2", null, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(vehicleObserver) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Uses a Gson that serializes nulls, so unset request fields are sent as JSON null instead of
     * being left out. The outcome is only logged and forwarded; the local table is not changed.
     */
    public void linkVehicleToTag(final SetVehicleTagRequest request, Observer<SetVehicleTagResponse> observer) {
        passThruRequester.post("/mobile/v3/set_vehicle_tag_v2",
                GsonHelper.getBuilder().serializeNulls().create(),
                request,
                SetVehicleTagRequest.class,
                null,
                null,
                SetVehicleTagResponse.class,
                new AppServerResponseObserver<SetVehicleTagResponse>(observer) {
                    @Override
                    public void onNext(SetVehicleTagResponse addTagResponse) {
                        CLog.i("VehicleDb", "Tag linking SUCCESS: " + request);
                        super.onNext(addTagResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.i("VehicleDb", "Tag linking FAILED: " + request + " " + e);
                        super.onError(e);
                    }
                }, null);
    }

    /**
     * Column order mirrors vehicleColumns, and short_vehicle_id is the primary key behind the
     * id-based lookup, update and delete. Booleans are stored as 0 or 1 and dates as epoch
     * milliseconds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d("VehicleDb", "Creating database");
        db.execSQL("CREATE TABLE vehicles(" +
                "short_vehicle_id INTEGER not null primary key," +
                "vehicle_id TEXT," +
                "registration TEXT," +
                "vin TEXT," +
                "make TEXT," +
                "model TEXT," +
                "nickname TEXT," +
                "power_ratio REAL," +
                "vehicle_type INTEGER," +
                "allow_all_drivers INTEGER," +
                "primary_driver_short_user_id INTEGER," +
                "icon_id INTEGER," +
                "policy_number TEXT," +
                "group_id TEXT," +
                "tag_mac_address TEXT," +
                "tag_link_date INTEGER," +
                "tag_is_active INTEGER," +
                "effective_date INTEGER," +
                "expiration_date INTEGER," +
                "start_recording_date INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only target version 1 is accepted; any other throws. Otherwise the table is dropped and
        // recreated, leaving the cache empty until the next sync.
        if (newVersion != 1) {
            CLog.w("VehicleDb", "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
        CLog.i("VehicleDb", "Upgrading database");
        CLog.i("VehicleDb", "Upgrading database by dropping tables and recreating.");
        db.execSQL("DROP TABLE IF EXISTS vehicles");
        onCreate(db);
    }

    /**
     * A shortVehicleId of 0 marks a vehicle the server has not assigned an id yet and selects the
     * add endpoint; any other value selects update. The returned list replaces the cache as in
     * getVehicles.
     */
    public void putVehicle(Vehicle v, Observer<Vehicles> responseObserver) {
        String path;
        if (v.shortVehicleId == 0) {
            path = "/mobile/v3/add_vehicle_v2";
        } else {
            path = "/mobile/v3/update_vehicle_v2";
        }

        passThruRequester.post(path, null, v, Vehicle.class, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(responseObserver) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Unlike getVehicles, results go to the caller without setVehicles, so a filtered search never
     * removes cached vehicles.
     */
    public void searchVehicles(Map<String, String> parameters, Observer<Vehicles> vehicleObserver) {
        passThruRequester.get("/mobile/v3/get_vehicles_v2", parameters, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(vehicleObserver) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Server-sync form: an empty list clears the table and vehicles missing from the list are
     * deleted.
     */
    protected synchronized void setVehicles(List<Vehicle> vehicles) {
        setVehicles(vehicles, false);
    }

    /**
     * Merges vehicles into the table: each one is skipped when equal to its cached row, inserted
     * when absent and updated otherwise. With directQuery false the table ends up matching the
     * list; with true it only adds or updates. Example: cache holds ids 1, 2, 3 and the list holds
     * 2 and 4; 2 is skipped or updated, 4 inserted, and 1 and 3 deleted unless directQuery is
     * true. A null or empty list clears everything only when directQuery is false.
     */
    public synchronized void setVehicles(List<Vehicle> vehicles, boolean directQuery) {
        if (vehicles == null || vehicles.size() == 0) {
            if (!directQuery) {
                clearVehicles();
            }
            return;
        }

        // ids of cached vehicles not present in the new list are deleted below
        List<Long> shortVehicleIds = getShortVehicleIds();

        for (Vehicle vehicle : vehicles) {
            // Removing each incoming id leaves only the ids absent from the new list, which are
            // deleted at the end.
            shortVehicleIds.remove(vehicle.shortVehicleId);
            Vehicle oldObj = getVehicle(vehicle.shortVehicleId);
            if (vehicle.equals(oldObj)) {
                CLog.v("VehicleDb", "unchanged " + vehicle);
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("vehicle_id", vehicle.vehicleId);
            values.put("registration", vehicle.registration);
            values.put("vin", vehicle.vin);
            values.put("make", vehicle.make);
            values.put("model", vehicle.model);
            values.put("nickname", vehicle.nickname);
            values.put("power_ratio", vehicle.powerRatio);
            // Stored as its numeric code and turned back into a type by VehicleType.getVehicleType
            // in readVehicle.
            values.put("vehicle_type", VehicleType.getVehicleTypeCode(vehicle.vehicleType));
            values.put("allow_all_drivers", vehicle.allowAllDrivers ? 1 : 0);
            values.put("primary_driver_short_user_id", vehicle.primaryDriverShortUserId);
            values.put("icon_id", vehicle.iconId);
            values.put("policy_number", vehicle.policyNumber);
            values.put("group_id", vehicle.groupId);
            values.put("tag_mac_address", vehicle.tagMacAddress);
            values.put("tag_link_date", toTimestamp(vehicle.tagLinkDate));
            values.put("tag_is_active", vehicle.tagIsActive ? 1 : 0);
            values.put("effective_date", toTimestamp(vehicle.effectiveDate));
            values.put("expiration_date", toTimestamp(vehicle.expirationDate));
            values.put("start_recording_date", toTimestamp(vehicle.startRecordingDate));

            if (oldObj == null) {
                // The key is set only on insert; the update path matches the row by it in the
                // where clause instead.
                values.put("short_vehicle_id", vehicle.shortVehicleId);
                getDb().insert("vehicles",
                        null,
                        values);
            } else {
                getDb().update("vehicles",
                        values,
                        "short_vehicle_id = ?",
                        new String[]{"" + vehicle.shortVehicleId});
            }
        }
        if (!directQuery) {
            for (long shortVehicleId : shortVehicleIds) {
                getDb().delete("vehicles",
                        "short_vehicle_id = ?",
                        new String[]{"" + shortVehicleId});
            }
        }
    }

    /**
     * Runs the query on the io scheduler and delivers on the Android main thread, so the observer
     * can touch UI; an empty table still yields one empty list.
     */
    public void getCachedVehicles(Observer<List<Vehicle>> observer){
        Observable.create(new ObservableOnSubscribe<List<Vehicle>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Vehicle>> emitter) {
                emitVehicles(emitter);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Finds the first vehicle whose tag_mac_address equals the argument; null returns null without
     * querying.
     */
    public synchronized Vehicle getVehicle(String nearbyString) {
        if (nearbyString == null) return null;
        Cursor c = null;
        try {
            c = getDb().query("vehicles",
                    vehicleColumns,
                    "tag_mac_address=?",
                    new String[]{nearbyString},
                    null,
                    null,
                    null,
                    "1");
            if (c.getCount() > 0) {
                c.moveToNext();
                return readVehicle(c);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Builds a Vehicle from the cursor's current row by column index, relying on the
     * vehicleColumns order; stored flags read as true only when exactly 1.
     */
    private Vehicle readVehicle(Cursor c) {
        return new Vehicle(
                c.getLong(0), // shortVehicleId
                c.getString(1), // vehicleId
                c.getString(2), //registration
                c.getString(3), // vin
                c.getString(4), // make
                c.getString(5), // model
                c.getString(6), // nickname
                c.getFloat(7), // powerRatio
                VehicleType.getVehicleType(c.getInt(8)), // vehicle type code
                c.getInt(9) == 1, // allow all drivers
                c.getLong(10), // primary driver short userid
                c.getInt(11), // icon id
                c.getString(12), // policy number
                c.getString(13), // group id
                c.getString(14), // tag mac address
                toDate(c.getLong(15)), // tag link date
                c.getInt(16) == 1, // tag is active
                toDate(c.getLong(17)), // effective date
                toDate(c.getLong(18)), // expiration date
                toDate(c.getLong(19)) // start recording date
        );
    }

    /**
     * Maps 0 back to null, pairing with toTimestamp; a date exactly at the epoch therefore reads
     * back as null.
     */
    private Date toDate(long longValue) {
        if (longValue == 0) {
            return null;
        } else {
            return new Date(longValue);
        }
    }

    /**
     * A null date is written as 0, so setVehicles never stores SQL NULL in the date columns.
     */
    private long toTimestamp(Date date) {
        if (date == null) {
            return 0;
        } else {
            return date.getTime();
        }
    }

    /**
     * Deletes every row and logs how many were removed.
     */
    synchronized void clearVehicles() {
        int records = getDb().delete("vehicles",
                null,
                null);
        CLog.i("VehicleDb", "Cleared " + records + " from vehicle database");
    }
}
