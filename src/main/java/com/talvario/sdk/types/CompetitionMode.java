/*
 * Whether a competition is currently running for the user.
 */
package com.talvario.sdk.types;

public enum CompetitionMode {
    ACTIVE,
    NOT_ACTIVE
}
