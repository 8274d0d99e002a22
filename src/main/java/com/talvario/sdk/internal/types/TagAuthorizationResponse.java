/*
 * Holds a session key string, its hash and tag instructions; getSessionKey turns the key and hash
 * into a TagSessionKey.
 */
package com.talvario.sdk.internal.types;

import java.util.List;

public class TagAuthorizationResponse {
    final static String TAG = "TagAuthorizationResponse";

    public final String session_key;
    public final String session_key_hash;
    public final List<TagInstruction> instructions;

    TagAuthorizationResponse(String session_key, String session_key_hash, List<TagInstruction> instructions) {
        this.session_key = session_key;
        this.session_key_hash = session_key_hash;
        this.instructions = instructions;
    }

    public TagSessionKey getSessionKey() {
        // With no key there is no TagSessionKey. A key with a null hash still works, because
        // TagSessionKey then derives the hash from the key.
        if (session_key == null) {
            return null;
        }
        return new TagSessionKey(session_key, session_key_hash);
    }

}
