package com.talvario.sdk.internal.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import com.talvario.sdk.CLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps at most max_vals_to_keep of the strongest access points from one scan that have not opted
 * out.
 */
public class WiFiScanList {
	private static final String TAG = "WiFiScanList";

	int totalNearbyAp;
	List<WiFiScan> wifiList = new ArrayList<WiFiScan>();

	/**
	 * Constructs a WiFiScanList from scan results
	 *
	 * @param wifiScanDatas The scan results; sorted in place by signal level.
	 * @param connectionData The current connection info, may be null.
	 * @param max_vals_to_keep The maximum number of scans to keep.
	 */
	public WiFiScanList(List<ScanResult> wifiScanDatas, WifiInfo connectionData, int max_vals_to_keep) {
		// Counts every result, including opted-out ones and those beyond the cap.
		totalNearbyAp = wifiScanDatas.size();

		// NB: Only displayed when verbose logging turned on
		long microSinceBoot = SystemClock.elapsedRealtime() * 1000;
		// elapsedRealtime is in ms, so times 1000 gives µs, the unit of ScanResult.timestamp. It
		// is taken once, so all ages share one reference point.
		CLog.v(TAG, "microSinceBoot=" + microSinceBoot);

		// sort by rssi, strongest first
		Collections.sort(wifiScanDatas, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult lhs, ScanResult rhs) {
				// Levels are negative dBm, so -40 sorts before -70. The caller's list is
				// reordered.
				return rhs.level - lhs.level;
			}
		});

		for (ScanResult scanResult : wifiScanDatas) {
			// Checked before the opt-out test, so skipped entries do not use up the cap. A cap of
			// zero or less keeps nothing.
			if (wifiList.size() >= max_vals_to_keep) {
				break;
			}

			if (WiFiScan.isOptOutScan(scanResult.SSID)) {
				continue;
			}

			long age = 0;
			// ScanResult.timestamp exists from API 17, so older devices report age 0.
			if (Build.VERSION.SDK_INT > 16) {
				age = microSinceBoot - scanResult.timestamp;
				// Whole seconds, truncated: 120,000,000 µs minus 117,500,000 µs gives 2.
				age /= 1000000;
			}

			boolean isConnected = false;
			String bssid = connectionData == null ? null : connectionData.getBSSID();
			if (bssid != null && bssid.equals(scanResult.BSSID)) {
				isConnected = true;
			}

			final WiFiScan wifiScan = new WiFiScan(scanResult.BSSID, scanResult.level, scanResult.SSID,
				scanResult.frequency, age, isConnected);
			wifiList.add(wifiScan);
		}
	}

	@Override
	public String toString() {
		String s = "[total_nearby_ap:" + totalNearbyAp + ", ";
		for (WiFiScan wifiScan : wifiList) {
			s += wifiScan.toString();
		}
		s += "]";

		return s;
	}
}
