/*
 * Holds one tag's decoded status block together with the server's latest answer about that tag.
 * updateStats parses a LogChunk at fixed little-endian offsets into the counters and versions, and
 * setServerResponse attaches the server answer. Each getter reads from one or the other.
 * firmwareUpdateReady compares the server's desired version with the firmware version parsed from
 * the block, so updateStats should run first for the result to reflect the tag.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.types.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * A tag's status block and the server's last answer for it. Block layout, little-endian:
 * 0-5 MAC, 6-7 hardware major/minor, 8-11 firmware major/minor/beta/app id, 12 connection nonce,
 * 16 connection count, 20 trip count, 24 next log byte, 28 log offset of the last trip start
 * (uint32 each), 32 last abort reason, 33 LPWAN device type.
 */
public class TagStatus {
    public final String tagMacAddress;
    public int connectionNonce;
    public long nextByteIndex;
    public LogChunk rawStatus;
    private int countConnections;
    private int tripCount;
    private Version currentFirmwareVersion;
    private Version hardwareVersion;
    /**
     * Stays -1 until updateStats parses a block; after that it holds the unsigned 32-bit offset
     * and is never negative.
     */
    private long startOfLastTrip = -1;
    private int lastAbortReason;
    private int lpwanDeviceType;
    // the server's answer holds the session key, so it is not serialized
    private transient TagConnectionResponse serverResponse;
    private transient String serverResponseSource;

    public TagStatus(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    /**
     * Formats the first six bytes as uppercase hex pairs, so bytes 0x0a, 0xff give "0A:FF:...";
     * Formatter prints a negative byte as unsigned for %X. An array shorter than six bytes throws.
     */
    public static String parseMac(byte[] data) {
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    public void updateStats(LogChunk chunk) {
        rawStatus = chunk;
        // Absolute gets leave the buffer position alone, so the offsets match the layout above.
        // The chunk needs at least 34 bytes, or get throws IndexOutOfBoundsException.
        ByteBuffer b = ByteBuffer.wrap(chunk.getData()).order(ByteOrder.LITTLE_ENDIAN);
        hardwareVersion = new Version(b.get(6), b.get(7), (short) 0, (short) 0);
        currentFirmwareVersion = new Version(b.get(8), b.get(9), b.get(10), b.get(11));
        // The nonce and the two counts stay signed ints, so a raw value above 2^31-1 reads as
        // negative.
        connectionNonce = b.getInt(12);
        countConnections = b.getInt(16);
        tripCount = b.getInt(20);
        // Masking with 0xFFFFFFFFL reads the uint32 without sign extension: raw bytes FF FF FF FF
        // give 4294967295, not -1.
        nextByteIndex = b.getInt(24) & 0xFFFFFFFFL;
        startOfLastTrip = b.getInt(28) & 0xFFFFFFFFL;
        // Single bytes are masked to 0..255, so 0x80 reads as 128.
        lastAbortReason = b.get(32) & 0xFF;
        lpwanDeviceType = b.get(33) & 0xFF;
    }

    public void setServerResponse(TagConnectionResponse response, String source) {
        serverResponse = response;
        serverResponseSource = source;
    }

    public String getTagMacAddress() {
        return tagMacAddress;
    }

    public int getCountConnections() {
        return countConnections;
    }

    public int getTripCount() {
        return tripCount;
    }

    public Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public Version getHardwareVersion() {
        return hardwareVersion;
    }

    public long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    public String getLastAbortReasonMessage() {
        // 0 reads as "none"; any other value shows only as its number, e.g. 3 gives "code 3".
        return lastAbortReason == 0 ? "none" : "code " + lastAbortReason;
    }

    public int getLpwanDeviceType() {
        return lpwanDeviceType;
    }

    public List<TagInstruction> getInstructions() {
        // null until setServerResponse has been given a response.
        return serverResponse != null ? serverResponse.instructions : null;
    }

    public TagSessionKey getSessionKey() {
        if (serverResponse == null || serverResponse.sessionKey == null) {
            return null;
        }
        // Builds a new TagSessionKey on each call from the key and its hash in the answer.
        return new TagSessionKey(serverResponse.sessionKey, serverResponse.sessionKeyHash);
    }

    /**
     * True when the server sent an image, CRC and CMAC for a version other than the current one.
     */
    public boolean firmwareUpdateReady() {
        return serverResponse != null && serverResponse.desiredFirmwareVersion != null
                && serverResponse.desiredFirmwareImage != null && serverResponse.desiredFirmwareCrc != null
                && serverResponse.desiredFirmwareCmac != null
                && !serverResponse.desiredFirmwareVersion.equals(currentFirmwareVersion);
    }

    public Version getDesiredFirmwareVersion() {
        return serverResponse != null ? serverResponse.desiredFirmwareVersion : null;
    }

    /**
     * Call only after firmwareUpdateReady() is true: this reads serverResponse without a null
     * check and decodes a new array on every call. getCRC and getCmac work the same way.
     */
    public byte[] getFirmwareImage() {
        return Base64.decode(serverResponse.desiredFirmwareImage, Base64.DEFAULT);
    }

    public byte[] getCRC() {
        return Base64.decode(serverResponse.desiredFirmwareCrc, Base64.DEFAULT);
    }

    public byte[] getCmac() {
        return Base64.decode(serverResponse.desiredFirmwareCmac, Base64.DEFAULT);
    }

    @Override
    public String toString() {
        // Prints serverResponseSource rather than the response, so the response object, which
        // holds the session key, never reaches this string.
        return "TagStatus{mac=" + tagMacAddress + ", connections=" + countConnections + ", trips=" + tripCount
                + ", fw=" + currentFirmwareVersion + ", hw=" + hardwareVersion + ", nextByteIndex=" + nextByteIndex
                + ", startOfLastTrip=" + startOfLastTrip + ", response=" + serverResponseSource + '}';
    }
}
