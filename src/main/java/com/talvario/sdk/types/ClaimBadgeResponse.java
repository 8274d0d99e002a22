package com.talvario.sdk.types;

/**
 * The user's badges after the claim; cached like a BadgesResponse.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
