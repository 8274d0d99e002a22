/*
 * Value object for the mobile-data switch and cellular Internet reachability, compared by value so
 * a changed status can be told from a repeat.
 */
package com.talvario.sdk.types;

/**
 * Cellular connection information related to the device.
 */
public class CellularConnectionStatus {
    public final boolean isEnabled;
    public final boolean isInternetAvailable;

    /**
     * @param isEnabled           is mobile data enabled
     * @param isInternetAvailable is a cellular network with Internet available
     */
    public CellularConnectionStatus(boolean isEnabled, boolean isInternetAvailable) {
        this.isEnabled = isEnabled;
        this.isInternetAvailable = isInternetAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CellularConnectionStatus)) return false;
        CellularConnectionStatus that = (CellularConnectionStatus) o;
        return isEnabled == that.isEnabled && isInternetAvailable == that.isInternetAvailable;
    }

    @Override
    public int hashCode() {
        // Gives 0, 1, 31 or 32 for the four combinations, so equal objects always hash alike and
        // unequal ones never collide.
        return 31 * (isEnabled ? 1 : 0) + (isInternetAvailable ? 1 : 0);
    }

    @Override
    public String toString() {
        return "CellularConnectionStatus{" +
                "isEnabled=" + isEnabled +
                ", isInternetAvailable=" + isInternetAvailable +
                '}';
    }
}
