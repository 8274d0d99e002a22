/*
 * Adds nothing to UserSummary, so it equals any UserSummary holding the same values.
 */
package com.talvario.sdk.types;

public class UserSummaryResponse extends UserSummary {
}
