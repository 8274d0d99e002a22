package com.talvario.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talvario.sdk.CLog;
import com.talvario.sdk.TagConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Bluetooth permission, adapter state and beacon byte-layout helpers.
 */
public final class TagUtils {

    static final String TAG = "TagUtils";

    public static boolean hasScanPermissions(Context c) {
        if (!PermissionUtils.hasMinimalGpsPermission(c)) {
            return false;
        }
        // Scanning needs location permission as well as both legacy Bluetooth permissions.
        return ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean deviceSupportsBTLE(Context c) {
        // BLE APIs first appeared in API level 18; below that the answer is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean useBt5Apis() {
        // True from API level 23 upward.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Do we have bluetooth turned on and the required permissions to detect BLE devices
     *
     * @param c The context
     * @return true We can see BLE devices
     */
    public static boolean canBtScan(Context c) {
        if (!hasScanPermissions(c)) {
            CLog.v(TAG, "canBtScan: missing permissions");
            return false;
        } else {
            return isBtEnabled(c);
        }
    }

    /**
     * This must already have permissions
     *
     * @param c
     * @return true the BT adapter says the radio is on.
     */
    public static boolean isBtEnabled(Context c) {
        BluetoothAdapter adapter = getAdapter(c);
        if (adapter == null) {
            CLog.v(TAG, "canBtScan: null adapter");
            return false;
        } else {
            boolean enabled = adapter.isEnabled();
            CLog.v(TAG, "canBtScan: enabled=" + enabled);
            return enabled;
        }
    }

    /**
     * Path for vendor specifics
     *
     * @param context
     * @return true if a known vendor app
     */
    public static boolean isDiscoveryInsureApp(Context context) {
        // Exact package-name match only; no prefix or suffix matching.
        return "za.co.discovery.insure.drivingapp".equals(context.getPackageName());
    }

    public static String getHexString(byte[] manufacturerData) {
        return StringUtils.getHex(manufacturerData, ":");
    }

    /**
     * @param in An advertising record
     * @return If in is long enough to contain what could be a company id in the iBeacon manufacturing data,
     * returns it as a little endian short.
     */
    public static short getCompanyId(final byte[] in) {
        // Any record shorter than 12 bytes gives -1. A record whose bytes 10 and 11 are both 0xFF
        // also reads as -1.
        if( in == null || 12 > in.length ) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 10 is the low byte: in[10] = 0x34, in[11] = 0x12 gives 0x1234.
        buffer.put(in[10]);
        buffer.put(in[11]);
        return buffer.getShort((0));
    }

    /**
     * Prefixes the UUID with the iBeacon subtype (0x02) and the subtype length (0x15).
     *
     * @param uuid The bluetooth UUID type as given in the TagConstants class.
     * @return The manufacture data, or null if uuid is null.
     */
    public static byte[] getManufactureData(final byte[] uuid) {
        if( uuid == null ) {
            return null;
        }
        // A 16-byte UUID yields 18 bytes: 0x02, 0x15, then the UUID unchanged.
        byte[] manufactureData = new byte[2 + uuid.length];
        manufactureData[0] = 0x02;
        manufactureData[1] = 0x15;
        for (int i = 0; i < uuid.length; i++) {
            manufactureData[i + 2] = uuid[i];
        }
        return manufactureData;
    }

    /**
     * @param uuid The bluetooth UUID type as given in the TagConstants class.
     * @return A byte array UUID
     */
    public static byte[] getCompanyUuid(final short uuid ) {
        if( 0 == uuid ) {
            return TagConstants.DRIVEWELL_GENERIC_UUID;
        }else if( 0 > uuid ) {
            throw new RuntimeException("getCompanyUuid: cannot be negative " +uuid);
        }
        // The result is copied so the shared constant is not changed. The low byte goes to index 1
        // and the high byte to index 2, so 0x1234 sets [1] = 0x34 and [2] = 0x12.
        byte[] outUuid = Arrays.copyOf(TagConstants.DRIVEWELL_GENERIC_UUID, TagConstants.DRIVEWELL_GENERIC_UUID.length);
        int mask = 0x0FF;
        outUuid[1] = (byte) (uuid & mask);
        int shift = 8;
        mask = mask << shift;
        outUuid[2] = (byte) ((uuid & mask) >> shift);
        return outUuid;
    }

    /**
     * Takes in the major minor then transforms into the mac address
     *
     * @param major
     * @param minor
     * @return The mac address bytes
     */
    public static byte[] getMacFromMajorMinor(final short major, final short minor) {
        ByteBuffer buffer = ByteBuffer.allocate(6);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The layout is fixed as 4C B8, major low, major high, minor low, minor high. Major 0x0102
        // and minor 0x0304 give 4C B8 02 01 04 03.
        buffer.put((byte) 0x4C);
        buffer.put((byte) 0xB8);

        buffer.put((byte) (major & 0xFF));
        buffer.put((byte) ((major & 0xFF00) >> 8));

        buffer.put((byte) (minor & 0xFF));
        buffer.put((byte) ((minor & 0xFF00) >> 8));
        return buffer.array();
    }

    @Nullable
    public static BluetoothManager getManager(Context context) {
        // Returns null without the BLUETOOTH permission, as well as when the service is
        // unavailable.
        if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
    }

    @Nullable
    public static BluetoothAdapter getAdapter(Context context) {
        // Null without the BLUETOOTH permission, or when there is no BluetoothManager or adapter.
        if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr == null ? null : mgr.getAdapter();
    }

}
