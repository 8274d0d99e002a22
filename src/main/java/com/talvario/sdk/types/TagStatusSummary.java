package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.TagStatus;

/**
 * Summary of a tag's status, built from an internal {@link TagStatus}, a {@link TagSummary}
 * or given values.
 */
public class TagStatusSummary {

    /**
     * MAC address of the source tag.
     */
    public final String tagMacAddress;
    /**
     * Number of trips logged with this tag.
     */
    public final int tripCount;
    /**
     * Tag connection count.
     */
    public int tagConnectionCount;

    /**
     * Copies the three values once; later changes to tagStatus are not reflected here.
     */
    public TagStatusSummary(TagStatus tagStatus) {
        this.tagMacAddress = tagStatus.getTagMacAddress();
        this.tagConnectionCount = tagStatus.getCountConnections();
        this.tripCount = tagStatus.getTripCount();
    }

    @Override
    public String
    toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TagStatusSummary{")
                .append("tagMacAddress='").append(tagMacAddress).append('\'')
                .append(", tripCount=").append(tripCount)
                .append(", tagConnectionCount=").append(tagConnectionCount)
                .append('}');
        return builder.toString();
    }

    /**
     * Maps TagSummary.mac to tagMacAddress; phoneConnectionCount and the other TagSummary fields
     * are dropped.
     */
    public TagStatusSummary(TagSummary tagSummary) {
        this.tagMacAddress = tagSummary.mac;
        this.tagConnectionCount = tagSummary.tagConnectionCount;
        this.tripCount = tagSummary.tripCount;
    }

    // copy ctor
    public TagStatusSummary(TagStatusSummary other) {
        // All fields are ints or Strings, so the copy changes independently of other.
        this.tagMacAddress = other.tagMacAddress;
        this.tagConnectionCount = other.tagConnectionCount;
        this.tripCount = other.tripCount;
    }

    /**
     * tripCount comes before tagConnectionCount. Both are ints, so swapped arguments still
     * compile.
     */
    public TagStatusSummary(String tagMacAddress, int tripCount, int tagConnectionCount) {
        this.tagMacAddress = tagMacAddress;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
    }

}
