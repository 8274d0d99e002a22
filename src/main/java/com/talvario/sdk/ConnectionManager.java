/*
 * Answers network questions for the SDK and tracks which country the device is in. One instance
 * per process, created lazily with the application context, holds the ConnectivityManager plus the
 * configuration's valid-country set and geocoding distance thresholds. addNetLocation
 * reverse-geocodes network fixes into an ISO country code that it stores in shared preferences
 * together with the fix it came from. isValidCountry reads that code back, and isNetworkAvailable
 * combines it with Wi-Fi-only and roaming rules to decide whether uploading is allowed.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Checks network conditions.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private final Configuration configuration;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    /**
     * True outside release mode; it only raises logging detail and changes no decision.
     */
    private final boolean debugMode;

    private Set<String> validCountries;
    private float maxDistanceForceGeocoding;
    /**
     * Both thresholds are compared with Location.distanceBetween results, which are in meters, so
     * the defaults mean 10 km and 100 km.
     */
    private float minDistanceGeocoding;


    ConnectionManager(Context context, ConnectivityManager cm, Configuration cfg) {
        this.configuration = cfg;
        this.connectivityManager = cm;
        this.context = context;
        debugMode = !cfg.isReleaseMode();
        readConfiguration();
    }

    /**
     * Written by addNetLocation after a successful geocode; null before the first one.
     */
    private String getCountryCode() {
        return Sp.get().getString("com.talvario.drivewell.countryCode", null);
    }

    /**
     * Keeps the application context so the singleton does not hold on to an Activity; later calls
     * return the same instance and ignore their argument.
     */
    public static synchronized ConnectionManager get(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context.getApplicationContext(),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                    AppConfiguration.getConfiguration(context));
        }
        return instance;
    }

    /**
     * Runs from the constructor; calling it again re-reads the valid-country set and both distance
     * thresholds, with 100000 and 10000 as the defaults.
     */
    void readConfiguration() {
        validCountries = configuration.getValidCountries();
        maxDistanceForceGeocoding =
                Sp.getPreferenceAsFloat(Sp.get(),
                        100000.0f,
                        "max_distance_force_geocoding",
                        "100000"
                );
        minDistanceGeocoding =
                Sp.getPreferenceAsFloat(Sp.get(),
                        10000.0f,
                        "min_distance_geocoding",
                        "10000"
                );
        if (debugMode) {
            CLog.i("ConnectionManager",
                    "readConfiguration: validCountries=" + validCountries +
                            " MAX_DISTANCE_FORCE_GEOCODING=" + maxDistanceForceGeocoding +
                            " MIN_DISTANCE_GEOCODING=" + minDistanceGeocoding);
        }
    }

    /**
     * @return the wifi BSSID the phone is connected to
     */
    public String getWiFiBssid() {
        boolean isConnected = false;
        // From Lollipop on, every network is scanned for a connected or connecting Wi-Fi one, not
        // just the active network; older versions ask for the Wi-Fi network directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] allNets = connectivityManager.getAllNetworks();
            if (allNets == null)
                return null;
            for (Network net : allNets) {
                NetworkInfo info = connectivityManager.getNetworkInfo(net);
                if (null != info && info.isConnectedOrConnecting()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        isConnected = true;
                        break;
                    }
                }
            }
        } else {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        }
        // The BSSID is read only once a Wi-Fi network has been found; otherwise, or if the
        // WifiManager or its connection info is missing, null is returned.
        if (isConnected) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getBSSID();
                }
            }
        }
        return null;
    }

    /**
     * Returns true if any network interface is connected  (even if International roaming is not enabled)
     *
     * @return whether any network is connected
     */
    public boolean isAnyNetworkAvailable() {
        // Checks only that the active network is connected, without the Wi-Fi-only, roaming or
        // country rules; any exception yields false.
        try {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            CLog.e("ConnectionManager", "isAnyNetworkAvailable", e);
            return false;
        }
    }

    public boolean isCellularNetworkAvailable() {
        // Looks at all networks, not only the active one, and returns true at the first cellular
        // network that offers internet.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && nc
                    .hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        // Rules in order: not connected fails, Wi-Fi passes, then Wi-Fi-only mode, roaming and an
        // invalid country each fail. Example: connected mobile data, not roaming, stored code "DE"
        // and validCountries {"FR"} gives false; the same device on Wi-Fi gives true. Exceptions
        // yield false.
        try {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return false;
            }
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                return true; // It's fine to upload on any Wi-Fi network, ignore whether configuration.isUploadOnWifiOnly() or international roaming is true
            if (configuration.isUploadOnWifiOnly() && ni.getType() != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            if (ni.isRoaming()) {
                CLog.i("ConnectionManager", "Not using network connection while roaming");
                return false;
            }
            if (!isValidCountry()) {
                CLog.i("ConnectionManager", "Not using network connection outside of valid country");
                return false;
            }
            return true;
        } catch (Exception e) {
            CLog.e("ConnectionManager", "isNetworkAvailable", e);
            return false;
        }
    }

    /**
     * Returns false when no active network is connected, even if the device is roaming.
     */
    public boolean isRoaming() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return ni.isRoaming();
        }
        return false;
    }

    public boolean isUploadWiFiOnly() {
        return configuration.isUploadOnWifiOnly();
    }

    /**
     * Fails open: with no configured country set or no stored country code, every country counts
     * as valid.
     */
    public boolean isValidCountry() {
        String currentCode = getCountryCode();
        if (validCountries == null || currentCode == null) {
            return true;
        }
        CLog.v("ConnectionManager", "currentCode=" + currentCode);
        return validCountries.contains(currentCode);
    }

    public boolean isWiFiConnected() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reverse-geocodes a network fix into a country code and stores it with the fix's coordinates,
     * so later calls can measure how far the device has moved since the last successful lookup.
     */
    void addNetLocation(Location netLocation) {
        try {
            if (!isAnyNetworkAvailable()) {
                CLog.v("ConnectionManager", "addNetLocation: no network");
                return;
            }
            // A latitude and longitude both of exactly 0.0 is treated as no fix.
            if (netLocation == null || (netLocation.lat == 0.0 && netLocation.lon == 0.0)) {
                CLog.w("ConnectionManager", "addNetLocation: ignoring invalid location");
                return;
            }

            // -1 marks that no previous fix is stored, which forces geocoding below.
            float distance = -1.0f;
            SharedPreferences sp = Sp.get();
            float prevLat = sp.getFloat("com.talvario.drivewell.countryCode.lat", 0.0f);
            float prevLon = sp.getFloat("com.talvario.drivewell.countryCode.lon", 0.0f);
            // Coordinates are stored only when a country code is found, so 0,0 here means no
            // successful geocode yet.
            if (prevLat == 0.0f && prevLon == 0.0f) {
                CLog.v("ConnectionManager", "addNetLocation: no previous location");
                // go through to force the initial geocoding
            } else {
                float[] result = new float[1];
                android.location.Location.distanceBetween(prevLat, prevLon, netLocation.lat, netLocation.lon, result);
                distance = result[0];
                CLog.v("ConnectionManager", "addNetLocation: distance from previous=" + distance);
            }

            // do geocoding either because:
            // - we never determined a location before.
            // - we have a network connection, and we moved far enough away.
            // - we moved really far from our previous location but still don't have a connection
            if (distance < 0.0f ||
                    (isNetworkAvailable() &&
                            distance > minDistanceGeocoding) ||
                    distance > maxDistanceForceGeocoding) {
                // Example with default thresholds: moving 15 km on Wi-Fi geocodes, since 15000 >
                // 10000 and Wi-Fi always counts as available; moving 15 km on roaming mobile data
                // does not, because that network is rejected and 15000 is below 100000. Since
                // isNetworkAvailable checks the stored country, an out-of-country code on mobile
                // data is refreshed only over Wi-Fi or after moving past the larger threshold.
                Geocoder geocoder = new Geocoder(context);
                // Asks for up to 10 addresses; the call blocks while the lookup runs and may throw
                // IOException, handled below.
                List<Address> addresses = geocoder.getFromLocation(netLocation.lat, netLocation.lon, 10);
                if (addresses == null || addresses.isEmpty()) {
                    if (debugMode) {
                        CLog.i("ConnectionManager", "addNetLocation: geocoding failed " + netLocation);
                    } else {
                        CLog.v("ConnectionManager", "addNetLocation: geocoding failed " + netLocation);
                    }
                } else {
                    String countryCode = null;
                    // The first address whose code is in the ISO 3166 alpha-2 list wins; codes
                    // outside the list are logged and skipped.
                    for (Address address : addresses) {
                        String code = address.getCountryCode(); // Country code uses ISO 3166-1 standard alpha-2
                        if (code != null && isValidCountryCode(code)) {
                            countryCode = code;
                            break;
                        }
                    }
                    // When no address yields a valid code nothing is stored, so the previous
                    // country and reference point stay in place.
                    if (countryCode != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putFloat("com.talvario.drivewell.countryCode.lat", (float) netLocation.lat);
                        editor.putFloat("com.talvario.drivewell.countryCode.lon", (float) netLocation.lon);
                        editor.putString("com.talvario.drivewell.countryCode", countryCode);
                        CLog.i("ConnectionManager", "addNetLocation: set " + countryCode);
                        editor.apply();
                    }
                }
            }
        } catch (IOException e) {
            CLog.w("ConnectionManager", "addNetLocation " + e.getMessage());
        } catch (Exception e) {
            CLog.e("ConnectionManager", "addNetLocation", e);
        }
    }

    /**
     * Membership in AppConfiguration.ISO3166_ALPHA_2_CODES decides validity; rejected codes are
     * logged.
     */
    private boolean isValidCountryCode(String code) {
        if (AppConfiguration.ISO3166_ALPHA_2_CODES.contains(code)) {
            return true;
        }
        CLog.w("ConnectionManager", "addNetLocation: invalid " + code);
        return false;
    }
}
