/*
 * Pairs a label sequence with the list of trip labels; both are fixed at construction.
 */
package com.talvario.sdk.types;

import java.util.List;

/**
 * Body of set_drive_labels.
 */
public class TripLabelsRequest {
    public final long labelSequence;
    public final List<TripLabel> driveLabels;

    public TripLabelsRequest(long labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }
}
