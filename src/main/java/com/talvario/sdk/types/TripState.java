package com.talvario.sdk.types;

/**
 * State of a trip. The stored code is the ordinal, so COMPLETE is 0.
 */
public enum TripState {
    COMPLETE,
    WAITING_FOR_RESULTS,
    WAITING_FOR_UPLOAD,
    RECORDING;

    public static int getCode(TripState state) {
        return state.ordinal();
    }

    /**
     * An unknown code reads as COMPLETE, like a trip that comes without a state.
     */
    public static TripState getDriveState(int code) {
        return code > 0 && code < values().length ? values()[code] : COMPLETE;
    }
}
