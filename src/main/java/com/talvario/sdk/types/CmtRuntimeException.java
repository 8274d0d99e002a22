package com.talvario.sdk.types;

/**
 * Unchecked: thrown when the SDK is used in a way it does not allow.
 */
public class CmtRuntimeException extends RuntimeException {

    public CmtRuntimeException(String message) {
        super(message);
    }
}
