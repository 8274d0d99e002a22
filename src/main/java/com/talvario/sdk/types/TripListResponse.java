package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer to get_drive_list: the trips changed since the sequence sent, and the new sequence.
 */
public class TripListResponse extends AppServerResponse {
    public long processingSequence;
    public List<ProcessedTripSummary> drives;
}
