/*
 * Computes a 32-bit checksum over byte arrays, keeping the register as two 16-bit halves held in
 * longs. Each input byte is bit-reversed and shifted through a shift-and-XOR loop, and finish
 * reverses the whole 32-bit register and inverts it. update may be called repeatedly until
 * getCrcBytes finalizes the value; after that only reset makes the object accept data again.
 */
package com.talvario.sdk;

class OtaCrc16 {
    private final static String TAG = "OTAFUCRC";
    /**
     * The register starts as all ones, split into low and high halves.
     */
    private long crcLow = 0xFFFF;
    private long crcHigh = 0xFFFF;
    private boolean finished = false;

    boolean update(byte packet[]) {
        return update(packet, packet.length);
    }

    byte[] getCrcBytes() {
        if (!finished) { finish(); }
        CLog.d(TAG, "CRC finished: "+Long.toHexString((crcHigh<<16) | crcLow));
        // The result is emitted low byte first: the low half, then the high half, each
        // little-endian.
        return new byte[]{(byte)(crcLow), (byte)(crcLow>>8), (byte)(crcHigh), (byte)(crcHigh>>8)};
    }

    void reset() {
        crcLow = 0xFFFF;
        crcHigh = 0xFFFF;
        finished = false;
    }

    boolean update(byte packet[], int size) {
        if (finished) {
            CLog.e(TAG, "Can't update CRC after pulling the result - it has been finalized.");
            return false;
        }

        for (int i=0; i<size; i++) {
            // The reversed byte lands in bits 24 to 31, so only the high half changes here.
            long x = reverseBits8(packet[i]) << 24;
            crcLow ^= x & 0xFFFF;
            crcHigh ^= x >>> 16;
            crcLow &= 0xffff;
            crcHigh &= 0xffff;

            for (int j=8; j>0; j--) {
                // Tests bit 31 of the combined register (bit 15 of the high half) to decide
                // whether to XOR in the constant after the shift.
                boolean highOdd = ((crcHigh & (1<<15)) >>> 15 == 1);
                if (highOdd) {
                    crcLow <<= 1;
                    crcHigh <<= 1;
                    // Carries bit 16 of the shifted low half into the high half, so the pair
                    // shifts as one 32-bit register.
                    crcHigh |= (crcLow >>> 16) & 1;
                    crcLow &= 0xffff;
                    crcHigh &= 0xffff;
                    crcLow ^= 0x1DB7;
                    crcHigh ^= 0x4C1;
                } else {
                    crcLow <<= 1;
                    crcHigh <<= 1;
                    crcHigh |= (crcLow >>> 16) & 1;
                    crcLow &= 0xffff;
                    crcHigh &= 0xffff;
                }
            }
        }
        CLog.d(TAG, "CRC so far: " + Long.toHexString((crcHigh << 16) | crcLow));
        return true;
    }

    private void finish() {
        long crc = reverseBits32((crcHigh<<16) | crcLow);
        crcHigh = (crc>>>16) ^ 0xFFFF;
        crcLow = (crc&0xFFFF) ^ 0xFFFF;
        finished = true;
        CLog.d(TAG, "CRC finished: "+Long.toHexString((crcHigh<<16) | crcLow));

    }

    private long reverseBits8(byte packet) {
        // Masking with 0xff undoes sign extension of negative bytes; for example -1 becomes 255
        // before it is reversed.
        long orig = 0l | packet;
        orig &= 0xff;
        long reverse = 0l;

        for (int i = 0; i < 8; i++) {
            if ((orig & 1) > 0) {
                reverse |= 1L << (7 - i);
            }

            orig >>>= 1;
        }

        return reverse;
    }

    private long reverseBits32(long x) {
        long y=0;
        for (int i=0; i<32; i++) {
            if ((x & 1) > 0) {
                y |= 1L << (31-i);
            }
            x >>>= 1;
        }
        return y;
    }
}
