/*
 * Holds a session key both as Base64 text and as decoded bytes, plus a hash string that is either
 * supplied or derived from the key.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.Objects;

public class TagSessionKey {
    public final String key_b64;
    public final byte[] key;
    public final String hash_b64;

    public TagSessionKey(String key_b64, String hash_b64) {
        this.key_b64 = key_b64;
        // Android's Base64.decode throws IllegalArgumentException on malformed input, so a bad key
        // makes construction fail.
        this.key = key_b64 != null ? Base64.decode(key_b64, Base64.DEFAULT) : null;
        if (hash_b64 == null && this.key != null) {
            // without a given hash, the first 4 bytes of the session key serve as the hash
            hash_b64 = StringUtils.getHex(this.key, 0, 4);
        }
        this.hash_b64 = hash_b64;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares the text, the hash and the decoded bytes by content, and hashCode mixes the
        // same three values.
        if (o == null || getClass() != o.getClass()) return false;

        TagSessionKey that = (TagSessionKey) o;

        return Objects.equals(key_b64, that.key_b64)
            && Objects.equals(hash_b64, that.hash_b64)
            && Arrays.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(key_b64, hash_b64);
        result = 31 * result + Arrays.hashCode(key);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the hash, never the key, and an empty string when there is no hash.
        return hash_b64 == null ? "" : hash_b64;
    }
}
