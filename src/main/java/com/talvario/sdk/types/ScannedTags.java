package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags seen in one scan, one entry per MAC holding its latest sighting.
 */
public class ScannedTags {
    public final List<ScannedTag> tags = new ArrayList<>();

    public void add(ScannedTag tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).mac.equals(tag.mac)) {
                tags.set(i, tag);
                return;
            }
        }
        tags.add(tag);
    }

    /**
     * The strongest tag, or null when none was seen.
     */
    public ScannedTag getHighestRssi() {
        ScannedTag best = null;
        for (ScannedTag tag : tags) {
            if (best == null || tag.rssi > best.rssi) {
                best = tag;
            }
        }
        return best;
    }
}
