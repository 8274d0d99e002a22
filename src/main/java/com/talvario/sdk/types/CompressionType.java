package com.talvario.sdk.types;

/**
 * Compression of a stored file. UNKNOWN means the reader tries each in turn.
 */
public enum CompressionType {
    NONE,
    GZIP,
    BZIP2,
    UNKNOWN
}
