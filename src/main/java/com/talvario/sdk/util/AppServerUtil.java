package com.talvario.sdk.util;

/**
 * Sequence numbers the trip-list and label syncs keep in the SDK prefs; 0 when none is stored.
 */
public final class AppServerUtil {
    private AppServerUtil() {
    }

    public static long getSequenceNumber(String key) {
        return Sp.get().getLong(key, 0L);
    }

    public static void removeSequenceNumber(String key) {
        Sp.get().edit().remove(key).apply();
    }
}
