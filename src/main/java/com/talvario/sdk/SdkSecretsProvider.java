/*
 * Reads the session id, numeric user id and user secret from the preferences returned by Sp.get,
 * decrypting with the KeystoreHelper when an encrypted copy is stored. Each string getter prefers
 * the encrypted key, falls back to the plain key when decryption fails or nothing encrypted
 * exists, and returns null when neither key is set.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.util.Sp;

/**
 * Provides the user secret and session id stored in preferences
 */
class SdkSecretsProvider implements SessionCredentials {

    private final KeystoreHelper cipher;
    private final SharedPreferences prefs;

    protected SdkSecretsProvider(Context context) {
        prefs = Sp.get(context);
        cipher = KeystoreHelper.getInstance(context);
    }

    @Override
    public String getSessionId() {
        String sessionId = prefs.getString("session_id", null);
        String encryptedSessionId = prefs.getString("encrypted_session_id", null);
        if (encryptedSessionId != null) {
            try {
                // If decryptString throws, sessionId keeps the value read from "session_id", so a
                // stored plain copy still works as the fallback.
                sessionId = cipher.decryptString(encryptedSessionId);
            } catch (Exception e) {
                CLog.e("SdkSecretsProvider",
                        "Failed to decrypt session id in the secrets provider",
                        e);
            }
        }
        long shortUserId = getUserID();
        // A nonzero short_user_id with no session id means a registered user whose session cannot
        // be read; this is only logged and null is still returned.
        if (shortUserId != 0 && sessionId == null) {
            CLog.e("SdkSecretsProvider",
                    "getSessionId: cannot access sessionId when shortUserId=" + shortUserId);
        }
        return sessionId;
    }

    public long getUserID() {
        // Returns 0 when no short_user_id has been stored.
        return prefs.getLong("short_user_id", 0);
    }

    @Override
    public String getUserSecret() {
        String userId = prefs.getString("user_id", null);
        String encryptedUserId = prefs.getString("encrypted_user_id", null);

        if (cipher != null && encryptedUserId != null) {
            try {
                userId = cipher.decryptString(encryptedUserId);
            } catch (Exception e) {
                CLog.e("SdkSecretsProvider","getUserSecret: failed",e);
            }
        } else if (userId == null && encryptedUserId != null) {
            CLog.e("SdkSecretsProvider","getUserSecret: keystore not enabled, but only possible user_id is encrypted");
        }

        // the secret itself is not logged
        CLog.v("SdkSecretsProvider","getUserSecret: "+(userId != null ? "present" : "null"));
        return userId;
    }
}
