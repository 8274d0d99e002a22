package com.talvario.sdk.types;

/**
 * Wi-Fi connection information related to the device.
 */
public class WiFiConnectionStatus {
    public final boolean isEnabled;
    public final String ssid;
    public final String bssid;
    public final boolean isInternetAvailable;

    /**
     * Create the connection status object.
     *
     * @param isEnabled           is Wi-Fi enabled in the first place, and are any permissions not denied.
     * @param ssid                SSID of current Wi-Fi connection. Needs fine location permission otherwise is null.
     * @param bssid               BSSID of current Wi-Fi connection. Needs fine location permission otherwise is null.
     * @param isInternetAvailable is Internet connection available.
     */
    public WiFiConnectionStatus(boolean isEnabled, String ssid, String bssid, boolean isInternetAvailable) {
        // Values are stored as given; a null ssid or bssid is allowed and handled by equals and
        // hashCode.
        this.isEnabled = isEnabled;
        this.ssid = ssid;
        this.bssid = bssid;
        this.isInternetAvailable = isInternetAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses, so a subclass instance can equal this class.
        if (!(o instanceof WiFiConnectionStatus)) return false;

        WiFiConnectionStatus that = (WiFiConnectionStatus) o;

        if (isEnabled != that.isEnabled) return false;
        if (isInternetAvailable != that.isInternetAvailable) return false;
        // Two null SSIDs are equal; a null and a non-null SSID are not.
        if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) return false;
        return bssid != null ? bssid.equals(that.bssid) : that.bssid == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with multiplier 31; a null string adds 0, so all
        // false and null gives 0.
        int result = (isEnabled ? 1 : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (isInternetAvailable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WiFiConnectionStatus{" +
                "isEnabled=" + isEnabled +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", isInternetAvailable=" + isInternetAvailable +
                '}';
    }
}
