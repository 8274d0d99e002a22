/*
 * Outcome of a network call: success, no action, or which kind of failure.
 */
package com.talvario.sdk.internal.types;

public enum NetworkResultStatus {
    SUCCESS,
    NO_ACTION,
    CLIENT_ERROR,
    NETWORK_FAILURE,
    NO_NETWORK,
    LOCAL_FAILURE,
    CREDENTIALS_EXPIRED
}
