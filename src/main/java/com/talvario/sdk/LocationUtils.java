package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.Sp;

import java.util.List;

/**
 * Stores current location (for Drive Detection) and does helpful checks on location
 * objects (number of mock apps installed?  airplane mode on?)
 */
class LocationUtils {
    private static String TAG = "LocationUtils";
    private final Context context;
    private static LocationUtils instance;
    private static String lastMockLog;

    LocationUtils(Context context) {
        this.context = context;
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance==null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    private boolean isMockLocationSetting() {
        boolean isMockSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        return !isMockSetting;
    }

    Location getCurrentLocation() {
        // Sp.load takes no context, so Sp has to be initialised here first.
        Sp.get(context); // force init
        Location u = Sp.load("USER_LOCATION", Location.class, TAG);
        CLog.v(TAG, "getCurrentLocation "+u);
        return u;
    }

    boolean isAirplaneModeOn() {
        // A missing setting reads as 0, so an unknown state counts as airplane mode off.
        int state = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return state != 0;
    }

    boolean isMockLocationAllowed() {
        // Mock locations are not checked on SDK levels >= 23.
        if (Build.VERSION.SDK_INT >= 23) {
            return false;
        }

        // Both conditions must hold: the mock-location setting is on and at least one other app
        // requests ACCESS_MOCK_LOCATION.
        return isMockLocationSetting() && hasMockLocationApps();
    }

    private boolean hasMockLocationApps() {
        PackageManager pm = context.getPackageManager();

        // This queries the permissions of every installed package one by one, so its cost grows
        // with the number of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        int packageCount = 0;

        for (ApplicationInfo packageInfo : packages) {
            PackageInfo info;
            try {
                info = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = info.requestedPermissions;

                if (requestedPermissions == null) {
                    continue;
                }
                for (int i = 0; i < requestedPermissions.length; i++) {
                    // Our own package is excluded, so requesting the permission ourselves never
                    // counts.
                    if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                            && !packageInfo.packageName.equals(context.getPackageName())) {
                        packageCount++;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be looked up is logged and skipped, and the scan goes on.
                CLog.w(TAG, "areThereMockPermissionApps " + e.getMessage());
            }
        }

        return packageCount > 0;
    }

    /**
     * Stores the new location if (a) it is not null,
     * and (b) it is appropriately better than the existing location.
     * Returns whichever location is current afterwards.
     */
    Location updateCurrentLocation(SharedPreferences.Editor editor, Location u) {
        Location old = getCurrentLocation();

        // A null fix never clears the stored location; the current one is returned unchanged.
        if (u == null) {
            return old;
        }

        if (shouldReplaceLocation(u, old)) {
            Sp.save(editor, "USER_LOCATION", u, Location.class, TAG);
            CLog.v(TAG, "updateCurrentLocation: replacing " + old + " with " + u);
            return u;
        }
        CLog.v(TAG, "updateCurrentLocation: ignoring " + u + ", existing " + old);
        return old;
    }

    private static boolean shouldReplaceLocation(Location u, Location old) {
        // The threshold is 120000, which is two minutes when epoch is in milliseconds.
        final int TWO_MINUTES = 1000 * 60 * 2;

        // A new location is always better than no location
        if (old == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = u.epoch - old.epoch;
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // The difference is truncated to int, so a gap under 1 (for example 10.6 against 10.0)
        // counts as neither more nor less accurate.
        int accuracyDelta = (int) (u.acc - old.acc);
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameSource = u.gps == old.gps;

        /**
         * Determine location quality using a combination of timeliness and accuracy
         */
        if (isSignificantlyNewer) {
            // Reject a much less accurate fix that lies within its own accuracy
            // radius of the current location.

            float distance = u.distanceTo(old);

            // For example, old acc 20 and new acc 150 give a delta of 130. If the fix is 3 minutes
            // newer but only 90 away, then 90 < 150 and it is dropped.
            if (accuracyDelta > 100 && distance < u.acc) {
                // we don't want spam log files, so don't repeatedly log the same
                // message
                String logString = "ignoring low accuracy location new_acc=" + u.acc + " curr_acc=" + old.acc + " dist=" + distance;

                // A message identical to the last one drops to verbose. lastMockLog is static, so
                // this check is shared by every instance.
                if (logString.equals(lastMockLog)) {
                    CLog.v(TAG, logString);
                } else {
                    lastMockLog = logString;
                    CLog.i(TAG, logString);
                }

                return false;
            }
            return true;
        } else if (isSignificantlyOlder) {
            // If the new fix is significantly older, we probably don't want it
            return false;
        } else if (isMoreAccurate) {
            // Within two minutes either way, any gain in accuracy wins, even for an older fix.
            return true;
        }
        // If the fix is newer and accuracy has not degraded, use the new fix
        else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameSource) {
            // A newer fix that is worse by at most 200 is accepted only when its gps flag matches
            // the current one.
            return true;
        }
        // Everything else keeps the old fix, including one with the same time and the same
        // accuracy.
        return false;
    }
}
