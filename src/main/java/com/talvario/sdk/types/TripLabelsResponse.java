package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer to get_drive_labels and set_drive_labels.
 */
public class TripLabelsResponse extends AppServerResponse {
    public long labelSequence;
    public List<TripLabel> driveLabels;
}
