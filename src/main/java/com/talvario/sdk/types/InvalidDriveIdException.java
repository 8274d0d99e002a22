package com.talvario.sdk.types;

/**
 * A drive id passed to an external trip start is not accepted.
 */
public class InvalidDriveIdException extends Exception {

    public InvalidDriveIdException(String message) {
        super(message);
    }
}
