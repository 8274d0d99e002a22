package com.talvario.sdk;

import android.content.Context;
import android.location.LocationManager;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.PermissionUtils;

/**
 * Gives the platform's last known location: the GPS fix first, else the network fix.
 */
class LastLocationProvider {
    private static LastLocationProvider sInstance;

    private final Context mContext;

    private LastLocationProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    static synchronized LastLocationProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LastLocationProvider(context);
        }
        return sInstance;
    }

    /**
     * Returns null without permission, without a location service or without any known fix.
     */
    Location getCurrentLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        // getLastKnownLocation throws SecurityException without the provider's permission.
        if (PermissionUtils.hasMinimalGpsPermission(mContext)) {
            android.location.Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gps != null) {
                return new Location(gps, LocationSource.GPS);
            }
        }
        if (PermissionUtils.hasMinimalNetLocPermission(mContext)) {
            android.location.Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (net != null) {
                return new Location(net, LocationSource.NETLOC);
            }
        }
        CLog.d("LastLocationProvider", "no last known location");
        return null;
    }
}
