package com.talvario.sdk.internal.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Holds one access point from a scan. BSSID and SSID are kept only as shortened hashes, never raw.
 */
public class WiFiScan {

	@SerializedName("bssid")
	final String BSSID;
	// SSID if available
	@SerializedName("ssid")
	final String SSID;
	final long age;
	final int frequency;
	// signal level if available
	final int level;
	final Boolean isConnected;

	// SSID markers (compared in lower case) by which an access point opts out of scanning
	private static final String OPT_OUT_STRING_1 = "_nomap";
	private static final String OPT_OUT_STRING_2 = "_optout";

	/**
	 * Construct from wifi scan data; BSSID and SSID are stored hashed and shortened.
	 *
	 * @param localRawMacStr      : 'bssid if available'
	 * @param signalStrengthInDbM : 'signal level if available'
	 * @param rawSSID             : 'SSID if available'
	 * @param frequencyInMhz      : 'frequency if available'
	 * @param scanAgeInMs         : 'age of the scan result'
	 * @param isConnedtedAP       : 'whether this is the currently connected access point'
	 */
	public WiFiScan(String localRawMacStr, int signalStrengthInDbM, String rawSSID,
		int frequencyInMhz, long scanAgeInMs, boolean isConnedtedAP) {
		if (localRawMacStr != null) {
			BSSID = StringUtils.getShortenedString(StringUtils.hash(localRawMacStr));
		} else {
			BSSID = null;
		}
		this.level = signalStrengthInDbM;
		if (rawSSID != null) {
			SSID = StringUtils.getShortenedString(StringUtils.hash(rawSSID));
		} else {
			SSID = null;
		}
		this.frequency = frequencyInMhz;
		this.age = scanAgeInMs;
		// Null rather than false, so serializers that skip nulls (Gson's default) leave the field
		// out for access points that are not connected.
		this.isConnected = isConnedtedAP ? true : null;
	}

	/**
	 * Must be given the raw SSID, because the markers can no longer be found after hashing. A null
	 * SSID counts as not opted out.
	 */
	protected static boolean isOptOutScan(String ssid) {
		if (ssid == null) {
			return false;
		}
		// Locale.US keeps matching independent of the device language, such as Turkish dotted and
		// dotless I.
		ssid = ssid.toLowerCase(Locale.US);
		return ssid.contains(OPT_OUT_STRING_1) || ssid.contains(OPT_OUT_STRING_2);
	}

	@Override
	public String toString() {
		// Hashed identifiers and signal data are shown only when telematics logging is on.
		if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
			return "[BSSID:" + BSSID + ", SSID:" + SSID + ", level:" + level + ", freq:"
				+ frequency + ", age:" + age + ", isConnected:" + isConnected + "]";
		} else {
			return "[WiFiScan]";
		}
	}
}
