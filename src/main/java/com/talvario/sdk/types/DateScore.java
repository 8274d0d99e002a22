/*
 * Pairs a Date with a float score; toString prints both.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class DateScore {
    public Date date;
    public float score;

    @Override
    public String toString() {
        return "DateScore [date=" + date.toString() + " score=" + score + "]";
    }
}
