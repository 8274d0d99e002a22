/*
 * Immutable badge record. count is how many times it was earned and earnedDate may be null.
 * toString omits imageUrl, keeping log lines short.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class Badge {
    public final String handle;
    public final int count;
    public final Date earnedDate;
    public final String text;
    public final String imageUrl;

    public Badge(String handle, int count, Date earnedDate, String text, String imageUrl) {
        this.handle = handle;
        this.count = count;
        this.earnedDate = earnedDate;
        this.text = text;
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        return "Badge{handle=" + handle + ", count=" + count + ", earnedDate=" + earnedDate +
                ", text=" + text + '}';
    }
}
