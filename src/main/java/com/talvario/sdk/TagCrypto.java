/*
 * Holds the crypto state for a tag link and runs AES operations with one selected key.
 * addSessionKey registers keys, keeping the newest as primary and the previous one as secondary,
 * and selectSessionKey makes one of them active. setChallenge stores the tag's challenge and
 * restarts the per-characteristic counters. With both a key and a challenge set,
 * encryptCharacteristicPayload masks 20-byte GATT writes with AES keystream blocks,
 * computeChallengeResponse signs a challenge with an AES-CMAC, and buildChallengeResponse decrypts
 * a 20-byte challenge. Every block operation goes through one Cipher shared by the synchronized
 * aesEncrypt and aesDecrypt.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.internal.types.TagSessionKey;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class TagCrypto {
    /**
     * One AES-CBC instance reused by every block operation; it is reinitialized before each call,
     * so no chaining state carries over between calls.
     */
    private final Cipher cipher;
    /**
     * All-zero IV, so processing exactly 16 bytes is a plain single-block AES operation, and
     * longer inputs chain only within that one call.
     */
    private final IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    private final UUID challengeUuid = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    /**
     * Writes to this characteristic use counter slot 0 in encryptCharacteristicPayload; every
     * other encrypted characteristic shares slot 1.
     */
    private final UUID controlUuid = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    /**
     * Kept in uuidToBytes order so they compare directly with characteristic UUIDs converted the
     * same way.
     */
    private final byte[] challengeUuidBytes = uuidToBytes(challengeUuid);
    private final byte[] controlUuidBytes = uuidToBytes(controlUuid);

    /**
     * Tag challenge from setChallenge; its first 16 bytes feed the keystream and XOR masks, and
     * its first 4 bytes go into the CMAC input.
     */
    private byte[] challenge;
    private TagSessionKey primarySessionKey;
    private TagSessionKey secondarySessionKey;
    /**
     * Raw bytes of the selected key, kept so selectSessionKey can skip rebuilding sessionKey when
     * the same bytes are selected again.
     */
    private byte[] challengeBytes;
    /**
     * Active AES key; while it is null, computeCmac, encryptCharacteristicPayload and
     * computeChallengeResponse return early.
     */
    private Key sessionKey;
    /**
     * Next counter per slot, advanced by 2 per encrypted packet and zeroed when the challenge
     * changes or reset runs.
     */
    private int[] challengeCounters = new int[2];

    TagCrypto() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error " + e.toString());
        } catch (NoSuchPaddingException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error " + e.toString());
        }

        this.cipher = cipher;
    }

    static int unsignedByteAt(byte[] bytes, int position) {
        // Masks to 0..255 so shifts don't sign-extend; for example, (byte)0x80 gives 128 rather
        // than -128.
        return bytes[position] & 255;
    }

    static void reverseBytes(byte[] bytes) {
        // Swaps in place from both ends toward the middle; an odd-length array keeps its middle
        // byte.
        for(int i = 0; i < bytes.length / 2; ++i) {
            byte temp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = temp;
        }

    }

    /**
     * Shifts the whole array left one bit, big-endian, pulling each byte's low bit from the next
     * byte's top bit; if byte 0's top bit was set, the last byte is XORed with 135. Example:
     * [0x80,0x01] becomes [0x00,0x02], then [0x00,0x85]. computeCmac applies it to AES(0) to
     * derive its subkeys.
     */
    static void gfDouble(byte[] bytes) {
        byte overflow = (byte)(128 & bytes[0]);

        for(int i = 0; i < bytes.length - 1; ++i) {
            bytes[i] = (byte)(unsignedByteAt(bytes, i) << 1 | unsignedByteAt(bytes, i + 1) >> 7);
        }

        bytes[bytes.length - 1] <<= 1;
        if (overflow != 0) {
            bytes[bytes.length - 1] = (byte)(bytes[bytes.length - 1] ^ 135);
        }

    }

    /**
     * Forgets both stored keys, the challenge and the counters, but leaves sessionKey and
     * challengeBytes in place; clearSessionKey drops those.
     */
    void reset() {
        this.primarySessionKey = null;
        this.secondarySessionKey = null;
        this.challenge = null;
        this.challengeCounters = new int[2];
    }

    /**
     * Computes AES-CMAC under sessionKey. It CBC-chains every block but the last, then XORs the
     * last block with K1 = double(AES(0)) if that block is full, or pads it with 0x80 and zeros
     * and uses K2 = double(K1). Example: 26 bytes give one full block, encrypted at the
     * partial-block step, then 10 bytes padded at index 10 with K2.
     */
    byte[] computeCmac(byte[] bytes) {
        if (this.sessionKey == null) {
            CLog.e("TagCrypto", "computeAesCmac null session key");
            return null;
        } else {
            byte[] x = new byte[16];
            int rem = bytes.length % 16;
            int blockedLen = bytes.length - rem;

            byte[] work;
            // After the loop, x holds the chain value XORed with the last full block, still
            // unencrypted, because that block may be the final one.
            for(int i = 0; i < blockedLen; i += 16) {
                if (i != 0) {
                    x = this.aesEncrypt(x);
                }

                work = new byte[16];
                xorBytesAt(16, work, 0, x, 0, bytes, i);
                x = work;
            }

            // A following partial block makes the last full block non-final, so it is encrypted
            // here; inputs under 16 bytes skip this because x is still zero.
            if (rem > 0 && bytes.length >= 16) {
                x = this.aesEncrypt(x);
            }

            byte[] key = this.aesEncrypt(new byte[16]);
            gfDouble(key);
            // Empty input takes the padding branch, so x becomes 0x80 followed by zeros, combined
            // with K2.
            if (bytes.length != 0 && rem <= 0) {
                byte[] y = new byte[16];
                xorBytes(y, key, x);
                x = this.aesEncrypt(y);
            } else {
                // pad the incomplete last block in place and use the second subkey
                xorBytesAt(rem, x, 0, x, 0, bytes, blockedLen);
                x[rem] = (byte)(x[rem] ^ 128);
                gfDouble(key);
                byte[] y = new byte[16];
                xorBytes(y, key, x);
                x = this.aesEncrypt(y);
            }

            return x;
        }
    }

    /**
     * Counters restart only for a new or different challenge; an equal challenge sent again keeps
     * counting, so counter values already used are not reused.
     */
    void setChallenge(byte[] challenge) {
        CLog.v("TagCrypto", "setChallenge " + challenge);
        if (this.challenge == null || !Arrays.equals(this.challenge, challenge)) {
            this.challenge = challenge;
            this.challengeCounters = new int[2];
        }

    }

    /**
     * Compares key bytes with the primary only. An equal key returns false and changes nothing;
     * otherwise the old primary moves to secondary and the old secondary is dropped. The active
     * key stays as it is until selectSessionKey runs.
     */
    boolean addSessionKey(TagSessionKey sessionKey) {
        CLog.i("TagCrypto", "addSessionKey " + sessionKey);
        if (this.primarySessionKey != null && Arrays.equals(this.primarySessionKey.key, sessionKey.key)) {
            return false;
        } else {
            this.secondarySessionKey = this.primarySessionKey;
            this.primarySessionKey = sessionKey;
            CLog.i("TagCrypto", "  primary " + this.primarySessionKey + " secondary " + this.secondarySessionKey);
            return true;
        }
    }

    /**
     * Decrypts a 20-byte challenge as two overlapping 16-byte windows, tail first. Bytes 4..20 are
     * decrypted and XORed with the stored challenge into response 4..20. Then input bytes 0..4
     * plus response 4..16 are decrypted the same way into response 0..16, and response 16..20
     * keeps the first pass's result.
     */
    byte[] buildChallengeResponse(byte[] challenge) {
        byte[] response = new byte[20];
        byte[] encrypted = Arrays.copyOfRange(challenge, 4, 20);
        byte[] decrypted = this.aesDecrypt(encrypted);
        xorBytesAt(16, decrypted, 0, decrypted, 0, this.challenge, 0);
        copyBytesAt(16, response, 4, decrypted, 0);
        copyBytesAt(4, encrypted, 0, challenge, 0);
        copyBytesAt(12, encrypted, 4, response, 4);
        decrypted = this.aesDecrypt(encrypted);
        xorBytes(decrypted, decrypted, this.challenge);
        copyBytesAt(16, response, 0, decrypted, 0);
        return response;
    }

    /**
     * Index 0 picks the primary and any other value picks the secondary. A missing key clears the
     * active key and returns false, rather than continuing with the previously selected one.
     */
    boolean selectSessionKey(int key) {
        TagSessionKey sessionKey = this.getSessionKey(key);
        if (sessionKey != null && sessionKey.key != null) {
            if (!Arrays.equals(this.challengeBytes, sessionKey.key)) {
                CLog.i("TagCrypto", "Selected session key " + key + ", hash=" + sessionKey.hash_b64);
                this.challengeBytes = sessionKey.key;
                this.sessionKey = new SecretKeySpec(sessionKey.key, "AES");
            }

            return true;
        } else {
            this.clearSessionKey();
            return false;
        }
    }

    void clearSessionKey() {
        CLog.i("TagCrypto", "Clear session key ");
        this.challengeBytes = null;
        this.sessionKey = null;
    }

    TagSessionKey getSessionKey(int idx) {
        return idx == 0 ? this.primarySessionKey : this.secondarySessionKey;
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. The method is synchronized because the single Cipher is
     * reinitialized per call. A length that isn't a multiple of 16, or a missing key, ends in a
     * caught exception and a null result.
     */
    synchronized byte[] aesDecrypt(byte[] bytes) {
        byte[] out = null;

        try {
            this.cipher.init(2, this.sessionKey, this.iv);
            out = this.cipher.doFinal(bytes);
        } catch (BadPaddingException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString());
        } catch (InvalidKeyException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString());
        } catch (IllegalBlockSizeException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString());
        }

        return out;
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE; it shares the Cipher and has the same null-on-error behaviour
     * as aesDecrypt.
     */
    synchronized byte[] aesEncrypt(byte[] bytes) {
        byte[] out = null;

        try {
            this.cipher.init(1, this.sessionKey, this.iv);
            out = this.cipher.doFinal(bytes);
        } catch (BadPaddingException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString());
        } catch (InvalidKeyException e) {
            CLog.e("TagCrypto", "aseEncrypt error " + e.toString());
        } catch (IllegalBlockSizeException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString());
        }

        return out;
    }

    /**
     * Returns null without a key and a challenge, and returns writes to the challenge
     * characteristic unchanged. Otherwise it XORs the first 20 packet bytes, zero-padded if
     * shorter, with AES(challenge[0..16] ^ uuidBytes ^ counter), using the slot value and then
     * value+1 as a little-endian counter in bytes 0..3. Example: slot count 4 uses counters 4 and
     * 5 and leaves the slot at 6.
     */
    byte[] encryptCharacteristicPayload(BluetoothGattCharacteristic characteristic, byte[] packet) {
        if (this.sessionKey != null && this.challenge != null) {
            byte[] uuid = uuidToBytes(characteristic.getUuid());
            if (Arrays.equals(uuid, this.challengeUuidBytes)) {
                return packet;
            } else {
                if (packet.length < 20) {
                    packet = Arrays.copyOf(packet, 20);
                }

                byte[] encrypted = new byte[20];
                byte[] keyData = Arrays.copyOf(this.challenge, 16);
                int idx = Arrays.equals(uuid, this.controlUuidBytes) ? 0 : 1;
                byte[] counter1 = new byte[16];
                byte[] counter2 = new byte[16];
                int count = this.challengeCounters[idx];

                for(int i = 0; i < 4; ++i) {
                    counter1[i] = (byte)(count >> i * 8 & 255);
                    counter2[i] = (byte)(count + 1 >> i * 8 & 255);
                }

                xorBytes(keyData, keyData, uuid);
                xorBytes(counter1, keyData, counter1);
                xorBytes(counter2, keyData, counter2);
                counter1 = this.aesEncrypt(counter1);
                counter2 = this.aesEncrypt(counter2);
                xorBytesAt(16, encrypted, 0, counter1, 0, packet, 0);
                // Only 4 bytes of the second keystream block are used, for packet bytes 16..19.
                xorBytesAt(4, encrypted, 16, counter2, 0, packet, 16);
                this.challengeCounters[idx] += 2;
                return encrypted;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a 26-byte CMAC input: up to 16 challenge bytes (zero-filled if shorter), the first 4
     * bytes of the stored challenge, then the 6 MAC bytes. The 20-byte response repeats those
     * challenge bytes and holds the first 4 CMAC bytes at 16..19. Without a stored challenge or
     * key, the input array is returned as is.
     */
    byte[] computeChallengeResponse(String macAddress, byte[] challenge) {
        if (this.challenge != null && this.sessionKey != null) {
            byte[] hashed = new byte[26];
            byte[] response = new byte[20];
            int cmacLen = Math.min(16, challenge.length);
            copyBytes(cmacLen, hashed, challenge);
            copyBytesAt(4, hashed, 16, this.challenge, 0);
            byte[] mac = parseMacAddress(macAddress);
            copyBytesAt(6, hashed, 20, mac, 0);
            byte[] cmac = computeCmac(hashed);
            copyBytes(cmacLen, response, challenge);
            copyBytesAt(4, response, 16, cmac, 0);
            return response;
        } else {
            CLog.w("TagCrypto", "challenge or session key is null");
            return challenge;
        }
    }

    static void copyBytes(int count, byte[] dst, byte[] src) {
        copyBytesAt(count, dst, 0, src, 0);
    }

    /**
     * Plain element copy; an index out of range throws ArrayIndexOutOfBoundsException.
     */
    static void copyBytesAt(int count, byte[] dst, int dstIdx, byte[] src, int srcIdx) {
        for(int i = 0; i < count; ++i) {
            dst[i + dstIdx] = src[i + srcIdx];
        }

    }

    /**
     * Covers dst.length bytes, so both sources must be at least that long; dst may also be a
     * source, since each byte is read before its own index is written.
     */
    static void xorBytes(byte[] dst, byte[] src1, byte[] src2) {
        xorBytesAt(dst.length, dst, 0, src1, 0, src2, 0);
    }

    static void xorBytesAt(int count, byte[] dst, int dstIdx, byte[] src1, int src1Idx, byte[] src2, int src2Idx) {
        for(int i = 0; i < count; ++i) {
            dst[i + dstIdx] = (byte)(src1[i + src1Idx] ^ src2[i + src2Idx]);
        }

    }

    /**
     * Writes the UUID as 16 big-endian bytes and then reverses them, so the result starts with the
     * UUID's last byte; for challengeUuid the final byte is 0x97.
     */
    static byte[] uuidToBytes(UUID uuid) {
        byte[] raw = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(raw);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        reverseBytes(raw);
        return raw;
    }

    /**
     * Needs at least six colon-separated hex octets: fewer throw ArrayIndexOutOfBoundsException
     * and non-hex text throws NumberFormatException. The cast turns values above 127 into negative
     * bytes.
     */
    static byte[] parseMacAddress(String macAddress) {
        String[] octets = macAddress.split(":");
        byte[] bytes = new byte[6];

        for(int i = 0; i < 6; ++i) {
            bytes[i] = (byte)Integer.parseInt(octets[i], 16);
        }

        return bytes;
    }
}
