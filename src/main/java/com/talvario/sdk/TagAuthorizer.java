/*
 * Authorizes a Bluetooth tag through one auth characteristic, using TagSynchronousAccess for
 * blocking reads and writes and TagDb for stored session keys. authorizeTag reads a challenge,
 * stops early if the tag is already authorized or needs no authorization, and otherwise tries two
 * stored key slots. When neither slot works, it sends the challenge to the app server, writes the
 * two returned instructions to the tag, stores the new key and tries the slots again. Each key try
 * is followed by readChallenge, which hands the challenge and flags to synchronousAccess so it can
 * report whether the tag is authorized.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates the auth procedure with the tag.
 */
class TagAuthorizer {
    /**
     * Numbers instances so each log tag is distinct.
     */
    private static int instanceCounter = 0;
    private final String logTag;

    /**
     * Outcomes of authorizeTag. FAIL_SERVER_REJECTION means the server gave no key with a
     * non-network status; FAIL_MISC covers attempts that ran out.
     */
    enum AuthorizeResult {
        SUCCESS,
        FAIL_MISSING_CHALLENGE,
        FAIL_SERVER_REJECTION,
        FAIL_MISC
    }

    private final Context context;
    private final String tagMacAddress;

    /**
     * When null, readChallenge returns null without touching the tag, and installSessionKey fails
     * at once.
     */
    @Nullable
    private final BluetoothGattCharacteristic authCharacteristic;

    private final TagSynchronousAccess synchronousAccess;

    @WorkerThread
    TagAuthorizer(Context context, @NonNull String tagMacAddress,
                  @Nullable BluetoothGattCharacteristic authCharacteristic,
                  TagSynchronousAccess synchronousAccess) {
        this.context = context;
        this.tagMacAddress = tagMacAddress;
        this.authCharacteristic = authCharacteristic;
        this.synchronousAccess = synchronousAccess;
        // Uses the last five characters of the address plus the counter. For example,
        // "AA:BB:CC:DD:EE:FF" with counter 0 gives "TagAuth-EE:FF-0". An address shorter than five
        // characters makes substring throw.
        logTag = "TagAuth-" + tagMacAddress.substring(tagMacAddress.length() - 5, tagMacAddress.length()) + "-" + instanceCounter;
        ++instanceCounter;
    }

    /**
     * Passes the new key together with the first stored key only when more than one key is stored;
     * with zero or one stored key, old is null. The key is then also added to the in-memory access
     * layer.
     */
    private void storeSessionKey(TagSessionKey sessionKey) {
        TagDb tagDb = TagDb.get(context);
        List<TagSessionKey> allKeys = tagDb.getTagSessionKeys(tagMacAddress);
        TagSessionKey old = allKeys.size() > 1 ? allKeys.get(0) : null;
        tagDb.saveTagSessionKeys(tagMacAddress, sessionKey, old);
        synchronousAccess.addSessionKey(sessionKey);
    }

    /**
     * Selects slot 0, then slot 1, re-reading the challenge after each so synchronousAccess can
     * re-evaluate. It returns on the first slot that authorizes; after both fail, it deauthorizes
     * and returns false.
     */
    private boolean authorizeWithEachKey() {
        CLog.i(logTag, "Authorize tag: try each key");
        for (int i = 0; i < 2; i++) {
            synchronousAccess.authKey(i, authCharacteristic);
            readChallenge();
            if (synchronousAccess.isTagAuthorized()) {
                CLog.i(logTag, "Tag authorized with key " + i);
                return true;
            } else {
                CLog.i(logTag, "Failed to authorize tag with key " + i);
            }
        }
        CLog.i(logTag, "Tag not authorized");
        synchronousAccess.deauth();
        return false;
    }

    @WorkerThread
    List<TagSessionKey> loadSessionKeys() {
        return TagDb.get(context).getTagSessionKeys(tagMacAddress);
    }

    /**
     * Makes up to two reads and takes bytes 0 to 15 as the challenge and byte 16 as flags, so each
     * read must return at least 17 bytes. If both reads fail, setChallenge still receives a null
     * challenge and flags 0.
     */
    @Nullable
    byte[] readChallenge() {
        byte[] challenge = null;
        // 16 byte value + uint8 flags field
        byte flags = 0;
        if (authCharacteristic == null) {
            // Older firmware may not have auth characteristic.
            CLog.i(logTag, "No auth characteristic - older firmware?");
            return null;
        } else {
            final int maxAttempts = 2;
            for (int i = 0; i < maxAttempts; ++i) {
                byte[] result = synchronousAccess.readCharacteristicSync(authCharacteristic);
                if (result != null) {
                    flags = result[16];
                    CLog.i(logTag, "read auth flags " + flags + " on attempt " + i);
                    challenge = Arrays.copyOfRange(result, 0, 16);
                    break;
                } else {
                    CLog.e(logTag, "Failed to read challenge from tag on attempt " + i);
                }
            }
        }

        // Bit 0 of flags clear is logged as encryption not required. For example, flags 0x02 logs,
        // while 0x03 does not.
        if ((flags & 1) == 0) {
            CLog.di(logTag, "readTagChallenge",
                    "Encryption not required: flags " + flags);
        }
        this.synchronousAccess.setChallenge(challenge, flags);
        return challenge;
    }

    @WorkerThread
    // installs a session key from server instructions, then reauthorizes if required
    boolean installSessionKey(TagSessionKey sessionKey, List<TagInstruction> instructions) {
        boolean success = true;
        if (authCharacteristic == null) {
            CLog.e(logTag, "Cannot install key if no auth characteristic exists.");
            return false;
        }
        // Exactly two instructions are required. Each one is Base64-decoded and written
        // unencrypted, in order, and both are attempted even if the first write fails.
        if (instructions == null || instructions.size() != 2) {
            CLog.w(logTag, "No instructions or wrong size in installSessionKey");
            success = false;
        } else {
            for (TagInstruction instruction : instructions) {
                byte[] bytes = Base64.decode(instruction.data, Base64.DEFAULT);
                CLog.i(logTag, "Writing auth instruction " + StringUtils.getHex(bytes));
                boolean instrOk = synchronousAccess.write(authCharacteristic, bytes, TagSynchronousAccess.WriteMode.Unencrypted);
                if (!instrOk) {
                    success = false;
                    CLog.w(logTag, "Auth instruction failed");
                }
            }
        }
        // On any failure, returns before the key is stored, so TagDb keeps its previous keys.
        if (!success) {
            CLog.w(logTag, "Unable to install new key.");
            return false;
        } else {
            if (sessionKey != null) {
                this.storeSessionKey(sessionKey);
                CLog.i(logTag, "Finished installing session key " + sessionKey.hash_b64);
            } else {
                CLog.w(logTag, "Finished installSessionKey. SessionKey is null");
            }
        }
        // When the tag needs authorization, the result rests on re-trying both key slots;
        // otherwise a successful write is enough.
        if (this.synchronousAccess.isTagAuthorizationRequired()) {
            CLog.i(logTag, "Tag requires authorization. Reauthorizing tag after key install.");
            return this.authorizeWithEachKey();
        } else {
            CLog.i(logTag, "Tag does not require authorization. Not reauthorizing tag after key install.");
        }
        return true;
    }

    /**
     * Returns SUCCESS without any server call if the first challenge read shows the tag already
     * authorized or not requiring authorization. The server is asked only after both stored keys
     * fail.
     */
    @WorkerThread
    AuthorizeResult authorizeTag() {

        byte[] challenge = readChallenge();
        CLog.i(logTag, "Tag challenge read");

        // Check if the tag is already authorized before we try to authorize.
        if (this.synchronousAccess.isTagAuthorized()) {
            CLog.i(logTag, "Tag already authorized");
            return AuthorizeResult.SUCCESS;
        }

        if (!this.synchronousAccess.isTagAuthorizationRequired()) {
            CLog.i(logTag, "Auth not required");
            return AuthorizeResult.SUCCESS;
        } else if (challenge == null) {
            CLog.w(logTag, "Failed to read challenge - retry");
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                CLog.i(logTag, "Exception in sleep");
            }
            challenge = this.readChallenge();
            if (challenge == null) {
                CLog.i(logTag, "Authorize tag: Missing challenge");
                return AuthorizeResult.FAIL_MISSING_CHALLENGE;
            }
        }

        List<TagSessionKey> allKeys = this.loadSessionKeys();
        CLog.v(logTag, "authorizeTag: setSessionKeys " + allKeys);
        // A null key list leaves whatever keys synchronousAccess already holds.
        if (allKeys != null) {
            synchronousAccess.setSessionKeys(allKeys);
        }
        boolean success = authorizeWithEachKey();

        AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> taskTagAuthorize;
        NetworkResultStatus networkResultStatus;
        TagAuthorizationResponse output;
        final int maxAttempts = 2;
        boolean installFailed = false;
        // At most two server rounds, with a fresh challenge each round. An unreadable challenge
        // uses up a round without a request.
        for (int i = 0; i < maxAttempts; i++) {
            if (success) { // here `success' means we've authorized so don't talk to server.
                break;
            }
            challenge = readChallenge();
            if (challenge == null) {
                CLog.w(logTag, "Unable to read challenge on attempt " + i);
                continue;
            }

            // If we reach here, authorizing with the stored keys failed, so ask the server for a new key.
            TagAuthorizationRequest request = new TagAuthorizationRequest(this.tagMacAddress, challenge);
            taskTagAuthorize = new AppServerTagAuthorizeTask(context, request);
            networkResultStatus = taskTagAuthorize.makeRequest();
            output = taskTagAuthorize.getResponse();

            // A response whose key install fails leaves success false, so the next round asks
            // again. A null response stops the loop as a rejection unless the status was
            // NETWORK_FAILURE, which allows another round.
            if (output != null) {
                if (installSessionKey(output.getSessionKey(), output.instructions)) {
                    success = true;
                }
            } else if (networkResultStatus != NetworkResultStatus.NETWORK_FAILURE) {
                CLog.e(logTag, "Tag refused by server during authorize_tag call.");
                installFailed = true;
                break;
            }
        }
        if (installFailed) {
            return AuthorizeResult.FAIL_SERVER_REJECTION;
        }
        // Reached when both rounds ended on network failures, unreadable challenges or failed
        // installs.
        if (!success) {
            return AuthorizeResult.FAIL_MISC;
        }
        return AuthorizeResult.SUCCESS;
    }
}
