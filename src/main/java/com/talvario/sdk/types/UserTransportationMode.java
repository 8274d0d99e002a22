package com.talvario.sdk.types;

/**
 * How the user travelled on a trip. The stored code is the ordinal.
 */
public enum UserTransportationMode {
    DRIVER,
    PASSENGER;

    /**
     * An unknown code reads as DRIVER, the mode of an unlabelled trip.
     */
    public static UserTransportationMode getUserTransportationMode(int code) {
        return code > 0 && code < values().length ? values()[code] : DRIVER;
    }

    public static int getUserTransportationModeCode(UserTransportationMode mode) {
        return mode.ordinal();
    }
}
