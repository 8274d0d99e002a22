package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.TripListChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills the start_geo_* and end_geo_* columns of the trips table (locality, admin area and country
 * code) by reverse geocoding each trip end. The trips table triggers set a geo status back to 0
 * when the coordinates change, so that end is geocoded again.
 */
public class GeocodeManager {
    private static final String TAG = "GeocodeManager";
    private static final int GEO_PENDING = 0;
    private static final int GEO_FOUND = 1;
    private static final int GEO_NOT_FOUND = 2;

    private final Model mModel;
    /**
     * TripManager's lock; every trips table access here holds it.
     */
    private final Object mLock;
    private volatile Locale mLocale = Locale.getDefault();

    GeocodeManager(Model model, Object lock) {
        mModel = model;
        mLock = lock;
    }

    /**
     * Names found from now on are in this locale's language.
     */
    void setLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * Geocodes the pending trips on a new thread.
     */
    void update() {
        new Thread(this::geocodePendingTrips, TAG).start();
    }

    /**
     * Geocodes every pending end of the visible trips. An I/O failure stops the run and leaves
     * the remaining ends pending for the next one. TripListChange.LOCAL is posted when a row
     * changed.
     */
    synchronized void geocodePendingTrips() {
        if (!Geocoder.isPresent()) {
            CLog.w(TAG, "no geocoder");
            return;
        }
        Geocoder geocoder = new Geocoder(mModel.getContext(), mLocale);
        int updated = 0;
        try {
            for (String end : new String[]{"start", "end"}) {
                for (PendingEnd p : queryPending(end)) {
                    ContentValues values = geocode(geocoder, end, p.lat, p.lon);
                    synchronized (mLock) {
                        updated += TripDbHelper.getDatabase(mModel.getContext()).update("trips", values,
                                "drive_id = ?", new String[]{p.driveId});
                    }
                }
            }
        } catch (IOException e) {
            CLog.w(TAG, "geocodePendingTrips " + e.getMessage());
        }
        if (updated > 0) {
            CLog.i(TAG, "geocoded " + updated + " trip ends");
            BusProvider.getInstance().post(TripListChange.LOCAL);
        }
    }

    private List<PendingEnd> queryPending(String end) {
        List<PendingEnd> result = new ArrayList<>();
        synchronized (mLock) {
            Cursor c = null;
            try {
                c = TripDbHelper.getDatabase(mModel.getContext()).query("trips",
                        new String[]{"drive_id", end + "_lat", end + "_lon"},
                        end + "_geo_status = ? and hide = 0", new String[]{String.valueOf(GEO_PENDING)},
                        null, null, "start_ts desc");
                while (c.moveToNext()) {
                    result.add(new PendingEnd(c.getString(0), c.getDouble(1), c.getDouble(2)));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    private static ContentValues geocode(Geocoder geocoder, String end, double lat, double lon) throws IOException {
        Address address = null;
        // 0,0 is the column default: this end has no position, so there is nothing to look up.
        if (lat != 0 || lon != 0) {
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(end + "_geo_status", address != null ? GEO_FOUND : GEO_NOT_FOUND);
        if (address != null) {
            values.put(end + "_geo_locality", address.getLocality());
            values.put(end + "_geo_admin_area", address.getAdminArea());
            values.put(end + "_geo_country_code", address.getCountryCode());
        }
        return values;
    }

    private static class PendingEnd {
        final String driveId;
        final double lat;
        final double lon;

        PendingEnd(String driveId, double lat, double lon) {
            this.driveId = driveId;
            this.lat = lat;
            this.lon = lon;
        }
    }
}
