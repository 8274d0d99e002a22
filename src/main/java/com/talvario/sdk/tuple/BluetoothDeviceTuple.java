/*
 * Turns an Android BluetoothDevice, a profile proxy id and a set of paired addresses into a value
 * tuple. getTuple is the only way to build one: it maps the raw major class and the profile id to
 * local enums and hashes the device name when a stored preference asks for it. It always replaces
 * the address with a shortened hash before calling the constructor. equals and hashCode cover all
 * six fields.
 */
package com.talvario.sdk.tuple;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.Locale;
import java.util.Set;

public class BluetoothDeviceTuple extends Tuple {

	enum DeviceClass {
		AUDIO_VIDEO,
		COMPUTER,
		HEALTH,
		IMAGING,
		MISC,
		NETWORKING,
		PERIPHERAL,
		PHONE,
		TOY,
		UNCATEGORIZED,
		WEARABLE,
		UNKNOWN
	}

	enum BtProfile {
		HEADSET,
		A2DP,
		HEALTH,
		GATT_SERVER,
		GATT,
		UNKNOWN
	}

	final DeviceClass majorDeviceClass;
	// constants like BluetoothClass.Device.HEALTH_HEART_RATE
	final int btDeviceClass;
	final boolean paired;

	final String mac;
	final String name;
	final BtProfile profile;

	/**
	 * Private, so every instance comes from getTuple, which guarantees that mac already holds the
	 * hashed form.
	 */
	private BluetoothDeviceTuple(DeviceClass majorDeviceClass, int btDeviceClass, boolean paired, String mac, String name, BtProfile profile) {
		this.majorDeviceClass = majorDeviceClass;
		this.btDeviceClass = btDeviceClass;
		this.paired = paired;
		this.mac = mac;
		this.name = name;
		this.profile = profile;
	}

	/**
	 * Declares Exception and catches nothing, so a failure in any device query reaches the caller
	 * instead of producing a partial tuple.
	 */
	public static BluetoothDeviceTuple getTuple(BluetoothDevice btDevice, int profileProxyId, Set<String> pairedDevices) throws Exception {
		int major = btDevice.getBluetoothClass().getMajorDeviceClass();
		int bt = btDevice.getBluetoothClass().getDeviceClass();

		DeviceClass majorDeviceClass;
		// Each listed major class value maps to one enum constant; any other value, for example 1,
		// falls through to UNKNOWN.
		switch (major) {
			case 0:
				majorDeviceClass = DeviceClass.MISC;
				break;
			case 256:
				majorDeviceClass = DeviceClass.COMPUTER;
				break;
			case 512:
				majorDeviceClass = DeviceClass.PHONE;
				break;
			case 768:
				majorDeviceClass = DeviceClass.NETWORKING;
				break;
			case 1024:
				majorDeviceClass = DeviceClass.AUDIO_VIDEO;
				break;
			case 1280:
				majorDeviceClass = DeviceClass.PERIPHERAL;
				break;
			case 1536:
				majorDeviceClass = DeviceClass.IMAGING;
				break;
			case 1792:
				majorDeviceClass = DeviceClass.WEARABLE;
				break;
			case 2048:
				majorDeviceClass = DeviceClass.TOY;
				break;
			case 2304:
				majorDeviceClass = DeviceClass.HEALTH;
				break;
			case 7936:
				majorDeviceClass = DeviceClass.UNCATEGORIZED;
				break;
			default:
				majorDeviceClass = DeviceClass.UNKNOWN;
				break;
		}

		// Starts as UNKNOWN, so an id outside the five handled cases keeps that value without
		// needing a default branch.
		BtProfile profile = BtProfile.UNKNOWN;
		switch (profileProxyId) {
			case BluetoothProfile.GATT: profile = BtProfile.GATT;
				break;
			case BluetoothProfile.GATT_SERVER: profile = BtProfile.GATT_SERVER;
				break;
			case BluetoothProfile.A2DP: profile = BtProfile.A2DP;
				break;
			case BluetoothProfile.HEADSET: profile = BtProfile.HEADSET;
				break;
			case BluetoothProfile.HEALTH: profile = BtProfile.HEALTH;
				break;
		}

		// hash the name if that setting is turned on
		String deviceName = btDevice.getName();
		if (deviceName != null) {
			// Reads the hashing switch from preferences on every call and uses the
			// AppConfiguration default when the key was never written; a null name skips this step
			// and stays null.
			boolean hashName = Sp.get().getBoolean("hash_bluetooth_device_name",
					AppConfiguration.PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT);
			if (hashName) {
				// Hashes before shortening, with 16 as the length argument, so the same name
				// always yields the same stored value and tuples stay comparable.
				deviceName = StringUtils.getShortenedString(StringUtils.hash(deviceName), 16);
			}
		}

		// Lower-casing with Locale.US keeps the result independent of the device locale.
		// pairedDevices must hold lower-case addresses for the paired check to match. The hash
		// below is computed on this lower-cased form.
		String mac = btDevice.getAddress().toLowerCase(Locale.US);
		boolean paired = pairedDevices.contains(mac);

		return new BluetoothDeviceTuple(majorDeviceClass, bt, paired, StringUtils.getShortenedString(StringUtils.hash(mac), 16),
				deviceName, profile);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BluetoothDeviceTuple that = (BluetoothDeviceTuple) o;

		if (btDeviceClass != that.btDeviceClass) return false;
		if (paired != that.paired) return false;
		if (majorDeviceClass != that.majorDeviceClass) return false;
		if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		return profile == that.profile;

	}

	@Override
	public int hashCode() {
		int result = majorDeviceClass != null ? majorDeviceClass.hashCode() : 0;
		result = 31 * result + btDeviceClass;
		result = 31 * result + (paired ? 1 : 0);
		result = 31 * result + (mac != null ? mac.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (profile != null ? profile.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "BluetoothDeviceTuple{" +
				"majorDeviceClass=" + majorDeviceClass +
				", btDeviceClass=" + btDeviceClass +
				", paired=" + paired +
				", mac='" + mac + '\'' +
				", name='" + name + '\'' +
				", profile=" + profile +
				'}';
	}
}
