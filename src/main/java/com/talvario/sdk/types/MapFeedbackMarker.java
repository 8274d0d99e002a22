/*
 * An immutable, Serializable map marker: a latitude and longitude with title and snippet text. Its
 * toString labels it MapMarker.
 */
package com.talvario.sdk.types;

import java.io.Serializable;

public class MapFeedbackMarker implements Serializable {
    public final double lat;
    public final double lon;
    public final String title;
    public final String snippet;

    public MapFeedbackMarker(double lat, double lon, String title, String snippet) {
        super();

        // Each field is final and set once here; lat and lon are stored as given, with no range
        // check.
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public String toString() {
        return "MapMarker{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", title='" + title + '\'' +
                ", snippet='" + snippet + '\'' +
                '}';
    }
}
