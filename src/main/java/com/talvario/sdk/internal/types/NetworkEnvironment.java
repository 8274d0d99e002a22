/*
 * Takes a snapshot of the device's connectivity. getInstance reads SIM readiness, mobile-data
 * enablement and Wi-Fi enablement, builds one description per network from the supplied
 * capabilities map, and passes all of them to the private constructor. equals compares all four
 * fields, including the networks in order, so two snapshots are equal only when every field
 * matches.
 */
package com.talvario.sdk.internal.types;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talvario.sdk.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NetworkEnvironment extends Tuple {
    public final boolean simPresent;
    /**
     * Null when the API level is below 26 (Android O), where this value is not read.
     */
    public final Boolean cellDataEnabled; // api 26+ only
    public final boolean wifiEnabled;
    /**
     * Null rather than empty when the capabilities map is null or empty.
     */
    public final List<NetworkDescription> networks;

    public enum NetworkTransport {
        CELLULAR,
        WIFI,
        OTHER,
    }

    public enum NetworkCapability {
        MMS,
    }

    /**
     * Records one network's MMS capability, its transport, its link bandwidth in Kbps and its
     * congestion flag, and compares them field by field.
     */
    private static class NetworkDescription {
        public final List<NetworkCapability> capability;
        public final NetworkTransport transport;
        public final int up;
        public final int down;
        public final boolean isCongested;

        public NetworkDescription(List<NetworkCapability> c, NetworkTransport t, int u, int d, boolean i) {
            capability = c;
            transport = t;
            up = u;
            down = d;
            isCongested = i;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || NetworkDescription.class != o.getClass())
                return false;
            NetworkDescription that = (NetworkDescription) o;
            return up == that.up &&
                    down == that.down &&
                    Objects.equals(capability, that.capability) &&
                    transport == that.transport &&
                    isCongested == that.isCongested;
        }

        @Override
        public String toString() {
            return "[capability=" + capability + ", transport=" + transport + ", up=" + up + ", down=" + down + ", isCongested=" + isCongested + "]";
        }
    }

    private NetworkEnvironment(boolean simPresent, Boolean cellDataEnabled, boolean wifiEnabled, List<NetworkDescription> networks) {
        this.simPresent = simPresent;
        this.cellDataEnabled = cellDataEnabled;
        this.wifiEnabled = wifiEnabled;
        this.networks = networks;
    }

    public static NetworkEnvironment getInstance(android.telephony.TelephonyManager telephonyManager, android.net.wifi.WifiManager wifiManager, Map<Network, NetworkCapabilities> networkCapabilities) {
        // Only SIM_STATE_READY counts, so an absent, locked or not-yet-ready SIM gives false.
        boolean simPresent = telephonyManager.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY;
        Boolean cellDataEnabled = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cellDataEnabled = telephonyManager.isDataEnabled();
        }
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        List<NetworkDescription> networks = null;
        if (networkCapabilities != null && networkCapabilities.size() > 0) {
            networks = new ArrayList<>();
            // Only the map's values are used and the Network keys are ignored; the list follows
            // the map's iteration order.
            for (NetworkCapabilities networkCapability : networkCapabilities.values()) {
                List<NetworkCapability> capability = new ArrayList<>();
                if (networkCapability.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_MMS)) {
                    capability.add(NetworkCapability.MMS);
                }
                // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                // transports is recorded as WIFI, and any other network stays OTHER.
                NetworkTransport transport = NetworkTransport.OTHER;
                if (networkCapability.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    transport = NetworkTransport.WIFI;
                } else if (networkCapability.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    transport = NetworkTransport.CELLULAR;
                }
                // These are link bandwidth estimates in Kbps, as reported by the platform.
                int up = networkCapability.getLinkUpstreamBandwidthKbps();
                int down = networkCapability.getLinkDownstreamBandwidthKbps();
                // Congestion means the NOT_CONGESTED capability is absent, so a network that does
                // not report that capability counts as congested.
                boolean isCongested = !networkCapability.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);

                NetworkDescription networkDescription = new NetworkDescription(capability, transport, up, down, isCongested);
                networks.add(networkDescription);
            }
        }

        return new NetworkEnvironment(simPresent, cellDataEnabled, wifiEnabled, networks);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || NetworkEnvironment.class != o.getClass())
            return false;
        NetworkEnvironment that = (NetworkEnvironment) o;
        // cellDataEnabled and networks may be null, which is why Objects.equals is used here; the
        // lists compare element by element, in order, through NetworkDescription.equals.
        return simPresent == that.simPresent &&
                wifiEnabled == that.wifiEnabled &&
                Objects.equals(cellDataEnabled, that.cellDataEnabled) &&
                Objects.equals(networks, that.networks);
    }

    @Override
    public String toString() {
        return "[simPresent=" + simPresent + ", cellDataEnabled=" + cellDataEnabled + ", wifiEnabled=" + wifiEnabled + ", networks=" + networks + "]";
    }
}
