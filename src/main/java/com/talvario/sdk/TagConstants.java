/*
 * Holds constants for recognizing tags: a manufacturer code, several 16-byte UUID arrays, and
 * small enums for source devices, trigger sources, cameras and transports.
 */
package com.talvario.sdk;

/**
 * Tag Constants
 */
public final class TagConstants {
    /*  === iBeacon Fields ===   */
    public final static int MANUFACTURER_CODE = 0x4c;
    /* CMT Tag-specific messages */
    public final static byte[] SVR_UUID_ACTIVE = {0x37, (byte) 0xe3, (byte) 0xc1, (byte) 0x99, (byte) 0xe7, 0x44, 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfC, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};
    /**
     * Matches SVR_UUID_ACTIVE except in the third byte, and SVR_UUID_INACTIVE follows the same
     * pattern.
     */
    public final static byte[] SVR_UUID_PARKED = {0x37, (byte) 0xe3, (byte) 0xc2, (byte) 0x99, (byte) 0xe7, 0x44, 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfC, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};
    public final static byte[] SVR_UUID_INACTIVE = {0x37, (byte) 0xe3, (byte) 0xc3, (byte) 0x99, (byte) 0xe7, 0x44, 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfC, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};
    /**
     * Matches SVR_UUID_ACTIVE except in the second byte.
     */
    public final static byte[] LINKME_UUID = {(byte) 0x37, (byte) 0xe4, (byte) 0xc1, (byte) 0x99, (byte) 0xe7, 0x44, 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfC, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};
    public final static byte[] INACTIVATE_UUID = {0x34, 0x00, 0x00, (byte) 0xdd, 0x35, 0x35, 0x40, 0x76,
            (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x96};
    /**
     * Matches INACTIVATE_UUID except in the last byte.
     */
    public final static byte[] DRIVEWELL_GENERIC_UUID = {0x34, 0x00, 0x00, (byte) 0xdd, 0x35, 0x35, 0x40, 0x76,
            (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x95};
    /**
     * Shares its last thirteen bytes with DRIVEWELL_GENERIC_UUID; only the first three bytes
     * differ.
     */
    public final static byte[] DI_UUID = {0x33, 0x3e, 0x15, (byte) 0xdd, 0x35, 0x35, 0x40, 0x76, (byte) 0x9f,
            (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x95};
    public final static byte[] XYZ_IBEACON_UUID_b = {
            (byte) 0xB8, (byte) 0xFE, (byte) 0xd8, (byte) 0x63, (byte) 0x9F, 0x1C, 0x44, 0x7C, (byte) 0x8F, (byte) 0x82, (byte) 0xDF, 0x0C, 0x2E, 0x06, 0x7D, (byte) 0xEA};

    public enum SourceDevice {
        DRIVER,
        RIDER,
        TAG
    }

    public enum TriggerSource {
        TAG,
        APP_BUTTON,
        SIRI
    }

    public enum Camera {
        CABIN
    }

    public enum Transport {
        WIFI,
        BLUETOOTH
    }
}
