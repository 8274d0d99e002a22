package com.talvario.sdk.types;

/**
 * Enumerated type indicating specific vehicle tag linking errors.
 */
public enum VehicleTagLinkingError {
    /**
     * Specified tag was not found during scanning.
     */
    SCANNING_ERROR_TAG_NOT_FOUND(1),

    /**
     * No tag was found during scanning.
     */
    SCANNING_ERROR_NO_TAGS_FOUND(2),

    /**
     * Network connection is not available. Please check network access before linking.
     */
    SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE(3),

    /**
     * Vehicle is already linked to another tag. Please remove the existing tag before continuing.
     */
    SERVER_ERROR_VEHICLE_ALREADY_LINKED(4),

    /**
     * The tag is already linked. Please select another tag to proceed.
     */
    SERVER_ERROR_TAG_ALREADY_LINKED(5),

    /**
     * An unknown tag error is received. Please make sure a tag is linked before continuing.
     */
    SERVER_ERROR_UNKNOWN_TAG(6),

    /**
     * An unknown server error is received.
     */
    SERVER_ERROR_UNKNOWN(7),

    /**
     * Unable to read from the tag, please check the connection.
     */
    ERROR_READ_FROM_TAG_FAILED(8),

    /**
     * Unable to write to the tag, please check the connection.
     */
    ERROR_WRITE_TO_TAG_FAILED(9),

    /**
     * Indication is not supported.
     */
    ERROR_UNSUPPORTED_INDICATION_MODE(10),

    /**
     * Key 11 is the last one; fromKey returns null for any higher key.
     */
    ERROR_ACTIVATION_COMMANDS_FAILED(11);

    /**
     * Keys run 1 to 11 with no repeats, so at most one constant matches a given key.
     */
    private final int key;

    VehicleTagLinkingError(int key) {
        this.key = key;
    }

    /**
     * Linear scan of values(); an unmatched key, such as 0, a negative or 12, yields null, so
     * callers must null-check.
     */
    public static VehicleTagLinkingError fromKey(int key) {
        for (VehicleTagLinkingError errorCode : values()) {
            if (errorCode.getKey() == key) {
                return errorCode;
            }
        }
        return null;
    }

    public int getKey() {
        return key;
    }
}
