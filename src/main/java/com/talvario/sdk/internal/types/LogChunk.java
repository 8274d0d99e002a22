/*
 * Represents one received buffer of a device log with its transfer offsets, nonces, CRC status and
 * source MAC address. The payload and the AES-CMAC are held as Base64 strings, encoded by the
 * setters and decoded afresh on each getter call. equals and hashCode cover the same fields, so
 * chunks with identical content compare and hash alike.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

/**
 * one buffer worth of full log
 */
public class LogChunk {
    public byte streamType;
    public long xferOffset;
    public int xferRemainTotal;
    public int xferNonce;
    public String tagMacAddress;

    public int connectionNonce;
    public int version;
    /**
     * Held as Base64 text, which lets equals and hashCode use plain String comparison and hashing.
     */
    private String aesCmac;
    public boolean startOfLog;
    public boolean crcOk;
    public int crc;
    private String data;

    public byte [] getAesCmac() {
        // Decodes a new array from the stored text on every call, so changing the returned bytes
        // does not alter this chunk.
        return Base64.decode(aesCmac, Base64.DEFAULT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogChunk)) return false;

        LogChunk logChunk = (LogChunk) o;

        if (streamType != logChunk.streamType) return false;
        if (xferOffset != logChunk.xferOffset) return false;
        if (xferRemainTotal != logChunk.xferRemainTotal) return false;
        if (xferNonce != logChunk.xferNonce) return false;
        if (connectionNonce != logChunk.connectionNonce) return false;
        if (startOfLog != logChunk.startOfLog) return false;
        if (version != logChunk.version) return false;
        if (crc != logChunk.crc) return false;
        if (crcOk != logChunk.crcOk) return false;
        if (tagMacAddress != null ? !tagMacAddress.equals(logChunk.tagMacAddress) : logChunk.tagMacAddress != null)
            return false;
        if (data != null ? !data.equals(logChunk.data) : logChunk.data != null) return false;
        return aesCmac != null ? aesCmac.equals(logChunk.aesCmac) : logChunk.aesCmac == null;

    }

    public byte [] getData() {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public long getOffset() {
        return xferOffset;
    }

    @Override
    public int hashCode() {
        int result1 = streamType;
        // Folds the 64-bit offset into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result1 = 31 * result1 + (int) (xferOffset ^ (xferOffset >>> 32));
        result1 = 31 * result1 + xferRemainTotal;
        result1 = 31 * result1 + xferNonce;
        result1 = 31 * result1 + connectionNonce;
        result1 = 31 * result1 + (startOfLog ? 1 : 0);
        result1 = 31 * result1 + version;
        result1 = 31 * result1 + (tagMacAddress != null ? tagMacAddress.hashCode() : 0);
        result1 = 31 * result1 + (data != null ? data.hashCode() : 0);
        result1 = 31 * result1 + (aesCmac != null ? aesCmac.hashCode() : 0);
        result1 = 31 * result1 + crc;
        result1 = 31 * result1 + (crcOk ? 1 : 0);
        return result1;
    }

    public void setAesCmac(byte [] aesCmac) {
        // Base64.DEFAULT inserts line breaks into long output, so the stored text and toString can
        // span several lines; decode accepts them.
        this.aesCmac = Base64.encodeToString(aesCmac, Base64.DEFAULT);
    }

    public void setData(byte [] data) {
        this.data = Base64.encodeToString(data, Base64.DEFAULT);
    }

    @Override
    public String toString() {
        // Prints the data as its stored Base64 text, not as decoded bytes.
        return "Offset=" + xferOffset + ",remain=" + xferRemainTotal + "," + data;
    }
}
