package com.talvario.sdk.util;

import com.talvario.sdk.internal.types.TagImpactData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses a tag impact notification, little-endian: 0 type (0x02), 2-3 seconds ago (uint16),
 * 4-7 impact id, 8-11 log offset, 12-13 duration ms (uint16), 14-17 planar magnitude (float, g).
 */
public final class ImpactUtil {
    private ImpactUtil() {
    }

    /**
     * Returns null for a packet that is too short or not an impact.
     */
    public static TagImpactData parseImpact(byte[] bytes) {
        if (bytes == null || bytes.length < 18 || bytes[0] != 0x02) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int secondsAgo = b.getShort(2) & 0xFFFF;
        int impactId = b.getInt(4);
        int logOffset = b.getInt(8);
        int durationMs = b.getShort(12) & 0xFFFF;
        double magnitude = b.getFloat(14);
        return new TagImpactData(magnitude, durationMs, secondsAgo, logOffset, impactId);
    }
}
