/*
 * Converts coordinate lists to and from a compact printable string. Each latitude and longitude is
 * scaled by 1e5, rounded, and written as the difference from the previous point; decode reverses
 * this, summing the differences back into absolute values.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.types.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for encoding/decoding polyline encoded strings
 */
public class PolylineEncoding {

    public static String encode(LatLng[] points) {
        return encode(Arrays.asList(points));
    }

    public static String encode(List<LatLng> points) {
        StringBuffer result = new StringBuffer();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : points) {
            long lat = Math.round(point.lat * 1e5);
            long lng = Math.round(point.lng * 1e5);
            // Deltas are taken from the previous rounded value, so rounding error does not build
            // up along the path.
            encode(lat - lastLat, result);
            encode(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    /**
     * Doubling the number and inverting negatives puts the sign in the lowest bit. Five bits are
     * then written per character, low bits first, with 0x20 meaning more follow and 63 added to
     * each. Example: 17 becomes 34, written as 97 then 64.
     */
    private static void encode(long num, StringBuffer result) {
        long value = num << 1;
        if (num < 0) {
            value = ~(value);
        }
        while (value >= 32) {
            result.append(Character.toChars((int) ((0x20 | (0x1f & value)) + 63)));
            value >>= 5;
        }
        result.append(Character.toChars((int) (value + 63)));
    }

    public static List<LatLng> decode(String enc) {
        int len = enc.length();
        int i = 0;
        List<LatLng> path = new ArrayList<>(len / 2);
        int lat = 0, lng = 0;

        while (i < len) {
            // Starting at 1 and subtracting 1 per chunk makes each continuation flag cancel
            // against the next chunk's subtraction. Input ending mid-pair makes charAt throw
            // StringIndexOutOfBoundsException.
            int b, shift = 0, result = 1;
            do {
                b = enc.charAt(i++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 1;
            do {
                b = enc.charAt(i++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }

        return path;
    }
}
