package com.talvario.sdk.util;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.talvario.sdk.CLog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * String helpers for shortening, hex encoding, trimming and debug printing. Most methods return a
 * fixed marker string or null for null input instead of throwing; the exceptions are noted at each
 * method.
 */
public class StringUtils {
    public static final int DEFAULT_SHORTENED_STRING_LENGTH = 8;

    private static final String TAG = "StringUtils";

    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Uses DEFAULT_SHORTENED_STRING_LENGTH, so anything longer than 8 characters becomes the first
     * 8 plus "...".
     */
    public static String getShortenedString(String val) {
        return getShortenedString(val, DEFAULT_SHORTENED_STRING_LENGTH);
    }

    /**
     * Null, empty, or not longer than desiredLength comes back unchanged. Otherwise the result is
     * desiredLength + 3 characters, e.g. ("abcdefghij", 8) gives "abcdefgh...".
     */
    public static String getShortenedString(String val, int desiredLength) {
        if(val == null || val.isEmpty() || val.length() <= desiredLength) {
            return val;
        }
        return val.substring(0, desiredLength) + "...";
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        if(locale != null) {
            return locale.toString();
        }
        return "";
    }

    // Return a consistent SHA-1 hash over the string.
    public static String hash(final String value) {
        // The markers "null", "empty" and "no_alg" cannot be mistaken for a digest, which is
        // always 40 hex characters (20 SHA-1 bytes).
        if (value == null) {
            return "null";
        } else if (value.isEmpty()) {
            return "empty";
        } else {
            try {
                // getBytes() uses the platform default charset, so the hash depends on that
                // charset as well as on the text.
                return getHex(MessageDigest.getInstance("SHA-1").digest(value.getBytes()));
            } catch (NoSuchAlgorithmException e) {
                CLog.v(TAG, "hash" + e);
                return "no_alg";
            }
        }
    }

    /**
     * Hex encodes the input bytes, two upper case characters per byte.
     * @param str The input bytes
     * @param separator The separator between bytes, or null for none.
     * @return Hex string separated by the specified separator.
     */
    public static String getHex(byte[] str, String separator) {
        // A separator goes only between bytes, never at the end: {0x0A, 0xFF} with ":" gives
        // "0A:FF". Locale.US keeps the digits ASCII. %02X on a negative byte prints its unsigned
        // value, so -1 gives "FF" and each byte is always two characters.
        if (str == null) {
            return "<nullbytes>";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length; i++) {
            sb.append(String.format(Locale.US, "%02X", str[i]));
            if (separator != null) {
                if (i < str.length - 1) {
                    sb.append(separator);
                }
            }
        }
        return sb.toString();
    }

    public static String getHex(byte[] bytes) {
        return getHex(bytes, null);
    }

    // readable HEX dump of bytes array
    public static String bytesToString(final byte[] arr) {
        // Lower case with a comma between bytes, e.g. {0x0A, -1} gives "Length=2,Data=0a,ff". arr
        // must not be null.
        String str = "Length=" + arr.length + ",Data=";
        for (int i = 0; i < arr.length; i++) {
            if (i == arr.length - 1) {
                str += String.format(Locale.US, "%02x", arr[i]);
            } else {
                str += String.format(Locale.US, "%02x,", arr[i]);
            }
        }
        return str;
    }

    public static byte[] hexToBytes(final String hexString) {
        if (hexString == null) {
            return null;
        }
        // Expects an even length, one byte per two characters: "0AFF" gives {0x0A, (byte) 0xFF}.
        // Parsing as a short lets "FF" (255) be read before the cast to byte turns it into -1.
        byte[] wakeupBytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            wakeupBytes[i / 2] = (byte) Short.parseShort(hexString.substring(i, i + 2), 16);
        }
        return wakeupBytes;
    }

    public static String getHex(byte[] bytes, int offset, int length) {
        // offset == bytes.length passes this check and yields "". The byte count is clamped to
        // what remains: 4 bytes, offset 1, length 10 gives 3 bytes, 6 characters.
        if (offset > bytes.length) {
            return "";
        }
        int needed = bytes.length - offset;
        int toTrim = Math.min(needed, length);
        char[] hexChars = new char[toTrim * 2];
        for ( int j = 0; j < toTrim; j++ ) {
            // The & 0xFF masks off sign extension, so the shift yields the high nibble 0..15 and
            // not a negative index.
            int v = bytes[j + offset] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Prefixing "0" and keeping the right 2 characters pads to two lower-case digits: 5 gives
     * "05", 255 gives "ff". Opaque red with showAlpha gives "#ffff0000".
     */
    public static String getColorHEXString(int color, boolean showAlpha) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("#");
        if(showAlpha) {
            strBuilder.append(right("0" + Integer.toHexString(Color.alpha(color)), 2));
        }
        strBuilder.append(right("0" + Integer.toHexString(Color.red(color)), 2));
        strBuilder.append(right("0" + Integer.toHexString(Color.green(color)), 2));
        strBuilder.append(right("0" + Integer.toHexString(Color.blue(color)), 2));
        return strBuilder.toString();
    }


    /**
     * True only for a non-empty string of digits. Empty gives false because the loop never sets
     * hasDigit, and null throws. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean isDigits(String s) {
        boolean hasDigit = false;
        for(int i = 0, len = s.length(); i < len; i++){
            char c = s.charAt(i);
            if(hasDigit = Character.isDigit(c)) {
                continue;
            }else {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * Removes whitespace from the string
     * @param s
     * @return
     */
    public static String removeWhitespace(String s){
        // Null and empty both give "". Java's \s matches ASCII whitespace only.
        if(s != null && s.length() != 0){
            s = s.replaceAll("\\s", "");
            return s;
        } else {
            return "";
        }
    }

    /**
     * Gets the rightmost len characters of a String.
     *
     * <p>If len characters are not available, or the
     * String is {@code null}, the String will be returned without
     * an exception. An exception is thrown if len is negative.</p>
     *
     * <pre>
     * StringUtils.right(null, *)    = null
     * StringUtils.right("", *)      = ""
     * StringUtils.right("abc", 0)   = ""
     * StringUtils.right("abc", 2)   = "bc"
     * StringUtils.right("abc", 4)   = "abc"
     * </pre>
     *
     * @param str  the String to get the rightmost characters from, may be null
     * @param len  the length of the required String, must be zero or positive
     * @return the rightmost characters, {@code null} if null String input
     */
    public static String right(String str, int len) {
        if (str == null) {
            return null;
        }
        int end = str.length();
        int start = Math.max(0, end - len);
        return str.substring(start, end);
    }

    /**
     * Gets the leftmost len characters of a String.
     *
     * <p>If len characters are not available, or the
     * String is {@code null}, the String will be returned without
     * an an exception. An exception is thrown if len is negative.</p>
     *
     * <pre>
     * StringUtils.left(null, *)    = null
     * StringUtils.left("", *)      = ""
     * StringUtils.left("abc", 0)   = ""
     * StringUtils.left("abc", 2)   = "ab"
     * StringUtils.left("abc", 4)   = "abc"
     * </pre>
     *
     * @param str  the String to get the leftmost characters from, may be null
     * @param len  the length of the required String, must be zero or positive
     * @return the leftmost characters, {@code null} if null String input
     */
    public static String left(String str, int len) {
        if (str == null) {
            return null;
        }
        return str.substring(0,Math.min(str.length(), len));
    }


    public static String getString(Intent intent) {
        if( intent == null ) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(intent.toString());
        builder.append("[");

        // Entries are appended with no separator between them, each as key->value(class name).
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object extra = extras.get(key);
                builder.append(key).append("->")
                        .append(extra!=null? extra.toString():"null")
                        .append("(").append(extra!=null?extra.getClass().getName():"null").append(")");
            }
        }
        builder.append("]");
        return builder.toString();
    }
    public static String getString(List list) {
        if( list == null ) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        // Items are comma separated with no space; null items print as "null".
        for (int i = 0; i < list.size(); i++) {
            Object extra = list.get(i);
            builder.append(extra!=null? extra.toString():"null");
            if( list.size() -1 != i ){
                builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Formats 24:00 EPOCH milliseconds as "hh:mm:ss:ms"
     * @param timeStamp
     * @return
     */
    public static String formatTime(long timeStamp) {
        // Uses the default time zone and a 24-hour clock. Milliseconds are not padded, so 13:04:09
        // plus 5 ms gives "13:04:09:5".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return String.format(Locale.US, "%1$02d:%2$02d:%3$02d:%4$d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
    }

    public static String formatDateTime(Long timeStamp) {
        if (timeStamp != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            // Calendar.MONTH counts January as 0, hence the + 1 before padding to two digits.
            return String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$s", calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH), formatTime(timeStamp));
        }
        return null;
    }

    public static byte[] getBytes(UUID uuid) {
        byte b[] = new byte[16];
        // ByteBuffer writes big-endian by default, so the most significant bits fill bytes 0..7
        // and the least significant fill bytes 8..15.
        ByteBuffer buffer = ByteBuffer.wrap(b);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /**
     * Any of the characters within the trim chars string are removed from start of str.
     * e.g.
     * trimStartCharacters("xxxhello","x") => "hello"
     * trimStartCharacters("hhhelloh","h") => "elloh"
     *
     * If str is null, or the trim chars string is invalid str is returned without any changes.
     *
     * @param str string to trim. Should not be null.
     * @param trimCharsAtStart A string containing unique characters to be trimmed from the beginning of str.
     *      Invalid if str is null or if trimCharsAtStart string doesn't contain at least 1 char.
     *      Character ordering within trimCharsAtStart is not significant.
     * @return the edited string.
     */
    public static String trimStartCharacters(String str, String trimCharsAtStart) {
        if (trimCharsAtStart != null && trimCharsAtStart.length() >= 1 && str != null) {
            StringBuilder sb = new StringBuilder();
            Set<Character> cs = new HashSet<>();
            // create a set of the trim characters which we can lookup quickly
            char[] trimChars = trimCharsAtStart.toCharArray();
            for (char c : trimChars) {
                cs.add(c);
            }
            // walk the string, dropping chars until we find an char not in the set
            char[] strChars = str.toCharArray();
            for (char c : strChars) {
                // stop dropping chars after we've seen a valid one
                if (sb.length() > 0 || !cs.contains(c)) {
                    // if we've seen a genuine (non-trim char) or we've just not found one
                    sb.append(c);
                }
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Any of the characters within the trim chars string are removed from the end of str.
     * e.g.
     * trimEndCharacters("hellozz","z") => "hello"
     * trimEndCharacters("helloz","h") => "helloz"
     * trimEndCharacters("helloz","x") => "helloz" which isn't invalid because x is not at the end.
     * trimEndCharacters("hhhelloh","h") => "hhhello"
     *
     * If str is null, or the trim chars string is invalid str is returned without any changes.
     *
     * @param str string to trim. Should not be null.
     * @param trimCharsAtEnd A string containing unique characters to be trimmed from the end of str.
     *      Invalid if str is null or if trimCharsAtEnd string doesn't contain at least 1 char.
     *      Character ordering within trimCharsAtEnd is not significant.
     * @return the edited string.
     */
    public static String trimEndCharacters(String str, String trimCharsAtEnd) {
        if (trimCharsAtEnd != null && trimCharsAtEnd.length() >= 1 && str != null && str.length() >= 1) {
            Set<Character> cs = new HashSet<>();
            // create a set of the trim characters which we can lookup quickly
            char[] trimChars = trimCharsAtEnd.toCharArray();
            for (char c : trimChars) {
                cs.add(c);
            }
            // walk the string from the end backwards until we find a character
            // we don't want to trim and truncate the string at that point
            int k = str.length();
            // k can reach 0, so a string of only trim characters becomes empty: ("zzz", "z") gives "".
            while (k > 0 && (cs.contains(str.charAt(k-1)))) {
                k--;
            }
            str = str.substring(0, k);
        }
        return str;
    }

    /**
     * Any of the characters within the trim chars string are removed from start and end of str.
     * e.g.
     * trimCharacters("hellozz","z") => "hello"
     * trimCharacters("helloz","h") => "elloz"
     * trimCharacters("helloz","x") => "helloz" which isn't invalid because x is not at the end.
     * trimCharacters("hhhelloh","h") => "ello"
     * trimCharacters("xxxhello","x") => "hello"
     * trimCharacters("xxxhellozzz","xz") => "hello"
     *
     * If str is null, or the trim chars string is invalid str is returned without any changes.
     *
     * @param str string to trim. Should not be null.
     * @param trimChars A string containing unique characters to be trimmed from the start or end of str.
     *      Invalid if str is null or if trimChars string doesn't contain at least 1 char.
     *      Character ordering within trimCharsAtEnd is not significant.
     * @return the edited string.
     */
    public static String trimCharacters(String str, String trimChars) {
        // The end is trimmed first, then the start. ("hhhelloh", "h") gives "hhhello" and then
        // "ello".
        return StringUtils.trimStartCharacters(StringUtils.trimEndCharacters(str, trimChars), trimChars);
    }


    /**
     * prettyPrints a map
     * @param map a map of objects
     * @param <V>
     * @param <K>
     * @return a pretty printed map as a string, if map is null "null" is returned.
     */
    public static <K, V> String prettyPrintMap(Map<K, V> map) {
        // Empty gives "[]", but a non-empty map has no outer brackets: "a=[1], b=[null]". Keys
        // must not be null, since toString() is called on them.
        if (map == null) {
            return "null";
        } else if (map.size() == 0) {
            return "[]";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<K, V> entry = it.next();
                builder.append(entry.getKey().toString());
                builder.append('=').append('[');
                V value = entry.getValue();
                builder.append(value != null ? value.toString() : "null");
                builder.append(']');
                if (it.hasNext()) {
                    builder.append(',').append(' ');
                }
            }
            return builder.toString();
        }
    }
}
