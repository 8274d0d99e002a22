/*
 * Reports the outcome of a network operation as a status together with the number of files and
 * bytes involved; the status-only constructor sets both counts to zero.
 */
package com.talvario.sdk.internal.types;

public class NetworkResult {
    public final NetworkResultStatus status;
    public final long bytes;
    public final int fileCount;

    /**
     * The arguments come in the order status, fileCount, bytes, which differs from the field
     * order.
     */
    public NetworkResult(NetworkResultStatus status, int fileCount, long bytes) {
        this.status = status;
        this.bytes = bytes;
        this.fileCount = fileCount;
    }

    public NetworkResult(NetworkResultStatus status) {
        this.status = status;
        this.bytes = 0;
        this.fileCount = 0;
    }

    @Override
    public String toString() {
        return "NetworkResult [status=" + status + ", bytes=" + bytes + ", fileCount=" + fileCount + "]";
    }
}
