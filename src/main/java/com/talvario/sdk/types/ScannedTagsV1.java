/*
 * Legacy scan results kept in the order added; add keeps duplicate MACs, and contains matches by
 * exact MAC.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class ScannedTagsV1 {
    public final List<ScannedTagV1> tags = new ArrayList<>();

    public void add(ScannedTagV1 tag) {
        tags.add(tag);
    }

    public boolean contains(String mac) {
        for (ScannedTagV1 tag : tags) {
            if (tag.mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }
}
