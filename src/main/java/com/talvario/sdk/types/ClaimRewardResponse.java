package com.talvario.sdk.types;

/**
 * The rewards balance after the claim.
 */
public class ClaimRewardResponse extends GetRewardsBalanceResponse {

    public ClaimRewardResponse(Float balance, String level) {
        super(balance, level);
    }
}
