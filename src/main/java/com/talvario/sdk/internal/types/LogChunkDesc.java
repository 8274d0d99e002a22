/*
 * Describes a log range by its start offset and length, plus a mutable currentOffset that tracks
 * progress through the range. Equality and hashing use only the start and the length, so a
 * descriptor stays equal to itself as its progress moves.
 */
package com.talvario.sdk.internal.types;

public class LogChunkDesc {

    public final long startOffset;
    public final int length;
    public long currentOffset;

    /**
     * Progress starts at the beginning of the range.
     */
    public LogChunkDesc(long offset, int length) {
        this.startOffset = offset;
        this.length = length;
        currentOffset = offset;
    }

    public LogChunkDesc(long offset, int length, long currentOffset) {
        this.startOffset = offset;
        this.length = length;
        this.currentOffset = currentOffset;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never compares equal to a
        // LogChunkDesc.
        if (LogChunkDesc.class != obj.getClass())
            return false;
        final LogChunkDesc other = (LogChunkDesc) obj;
        return length == other.length && startOffset == other.startOffset;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (startOffset ^ (startOffset >>> 32)) + length;
    }

    @Override
    public String toString() {
        return "LogChunkDesc [offset=" + startOffset + "/" + currentOffset + ", length="
                + length + "]";
    }

    @Override
    public LogChunkDesc clone() {
        return new LogChunkDesc(startOffset, length, currentOffset);
    }
}
