/*
 * Holds ISO 8601 pattern strings, a shared formatter fixed to UTC, and helpers that read the
 * device's default time zone offset, with daylight saving included, as seconds for now or as a
 * signed hours-and-minutes string.
 */
package com.talvario.sdk.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeZoneUtils {
    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String ISO_8601_FORMAT_DATE_ONLY ="yyyy-MM-dd";
    public static final String ISO_8601_FORMAT_WHITESPACE = "yyyy-MM-dd HH:mm:ss";
    public static final String ISO_8601_FORMAT_NO_Z = "yyyy-MM-dd'T'HH:mm:ss";

    public static final DateFormat ISO_8610_DateFormat = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);

    static {
        // Sets UTC so that the literal 'Z' in the pattern matches the time written.
        ISO_8610_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public static int getLocalOffset() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset returns milliseconds; for UTC+2 this gives 7200000 / 1000 = 7200 seconds.
        return tz.getOffset(new Date().getTime()) / 1000;
    }

    public static String getTZStringWithDST(long timestampReference) {

        TimeZone tz = SimpleTimeZone.getDefault();
        long lTimeZoneWithDST = tz.getOffset(timestampReference);

        long iOffsSecWithDST = lTimeZoneWithDST/1000;
        // The sign comes from the raw offset, so only magnitudes are split: -19800000 ms gives 330
        // minutes, 5 hours 30, "-05:30".
        long iOffsMinWithDST = Math.abs(iOffsSecWithDST/60);
        long iOffsHourWithDST = iOffsMinWithDST/60;
        long iOffsMinMinWithDST = iOffsMinWithDST%60;
        String tzStringWithDST = (lTimeZoneWithDST<0 ? "-" : "+")+ String.format(Locale.US, "%02d:%02d",iOffsHourWithDST,iOffsMinMinWithDST);

        return tzStringWithDST;
    }


}
