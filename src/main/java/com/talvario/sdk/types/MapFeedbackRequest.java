/*
 * Request body that pairs a list of map feedback markers with free text.
 */
package com.talvario.sdk.types;

import java.util.List;

public class MapFeedbackRequest {
    public final List<MapFeedbackMarker> markers;
    public final String text;

    public MapFeedbackRequest(List<MapFeedbackMarker> markers, String text) {
        this.markers = markers;
        this.text = text;
    }
}
