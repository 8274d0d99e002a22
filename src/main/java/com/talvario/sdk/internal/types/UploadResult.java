/*
 * Summarises an upload pass: the names of uploaded datasets, whether uploads remain pending, and
 * the total byte count.
 */
package com.talvario.sdk.internal.types;

import java.util.List;

public class UploadResult {
    public final List<String> uploadedDatasets;
    public final boolean havePendingUploads;
    public final long byteCount;

    public UploadResult(
        List<String> uploadedDatasets, boolean havePendingUploads, long byteCount) {
        this.uploadedDatasets = uploadedDatasets;
        this.havePendingUploads = havePendingUploads;
        this.byteCount = byteCount;
    }

    @Override
    public String toString() {
        // Prints how many datasets there are rather than their names, and the word null when the
        // list is null.
        return "UploadResult [havePendingUploads=" + havePendingUploads + ", uploadedCount="
            + (uploadedDatasets == null ? "null" : uploadedDatasets.size()) + ", byteCount=" +
            byteCount + "]";
    }
}
