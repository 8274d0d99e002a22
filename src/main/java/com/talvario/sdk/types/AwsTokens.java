package com.talvario.sdk.types;

import com.talvario.sdk.util.StringUtils;

/**
 * Temporary AWS credentials from get_aws_tokens. The current set is held in memory until it is
 * invalidated or replaced; a new process fetches a new set.
 */
public class AwsTokens {
    private static AwsTokens sTokens;

    public final String accessKey;
    public final String secretKey;
    public final String sessionToken;
    public final String expiration;

    public AwsTokens(String accessKey, String secretKey, String sessionToken, String expiration) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
    }

    /**
     * @return the stored tokens, or null if none are held
     */
    public static synchronized AwsTokens get() {
        return sTokens;
    }

    public static synchronized void set(AwsTokens tokens) {
        sTokens = tokens;
    }

    public static synchronized void invalidate() {
        sTokens = null;
    }

    @Override
    public String toString() {
        return "AwsTokens{accessKey=" + StringUtils.getShortenedString(accessKey, 4) +
                ", expiration=" + expiration + '}';
    }
}
