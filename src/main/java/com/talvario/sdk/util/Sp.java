/*
 * Holds two app-private SharedPreferences files in static fields, opened on first request, and
 * wraps them with typed helpers. get(Context) or set must run before any helper that calls get()
 * without a context, because get() throws until the main file is cached. The put helpers read the
 * current value first, write only on change and report whether they wrote. The parsing helpers
 * accept any SharedPreferences and turn stored strings into numbers, lists or sets, falling back
 * to defaults. save and load keep objects as JSON strings in the main file.
 */
package com.talvario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.CLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Sp {
    private static final String TAG = "Sp";
    private static final String SDK_PREF_FILE = "CMT_prefs";
    private static final String PERSISTED_PREFS_FILE = "cmt_sdk_persisted";
    /**
     * Main preferences, cached by get(Context) or set and read by get(); every access is inside a
     * synchronized static method, so the class lock guards it.
     */
    private static SharedPreferences sdkPrefs = null;
    /**
     * Second file, cached by getPersisted or setPersisted; none of the put, delete, save or load
     * helpers use it.
     */
    private static SharedPreferences sdkPrefsPersisted = null;

    /**
     * Returns true when a write was queued, false when the stored boolean already equals v.
     * Example: stored true, put true returns false and writes nothing.
     */
    public static boolean putSharedPreference(String k, boolean v, String tag) {
        boolean dirty = true;
        final SharedPreferences prefs = Sp.get();
        // getBoolean(k, v) returns v for a missing key, so without this check a first write would
        // look unchanged and be skipped.
        if (prefs.contains(k)) {
            try {
                if (prefs.getBoolean(k, v) == v) {
                    CLog.v(tag, "put k=" + k + " v=" + v + " (unchanged)");
                    dirty = false;
                }
            } catch (Exception e) {
                // A key holding another type makes getBoolean throw ClassCastException; dirty
                // stays true, so the boolean overwrites it.
                CLog.w(tag, "putSharedPreference (boolean) [" + k + "," + v +"]");
                // whatever -- treat as dirty
            }
        }
        if (dirty) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(k, v);
            // apply updates the in-memory map at once and writes to disk asynchronously, so the
            // next read sees v.
            editor.apply();
            CLog.v(tag, "put k=" + k + " v=" + v);
        }
        return dirty;
    }

    /**
     * Same rules as the boolean version, comparing with getInt.
     */
    public static boolean putSharedPreferenceInt(String k, int v, String tag) {
        boolean dirty = true;
        final SharedPreferences prefs = Sp.get();
        if (prefs.contains(k)) {
            try {
                if (prefs.getInt(k, v) == v) {
                    CLog.v(tag, "put k=" + k + " v=" + v + " (unchanged)");
                    dirty = false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (int) [" + k + "," + v +"]");
                // whatever -- treat as dirty
            }
        }
        if (dirty) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(k, v);
            editor.apply();
            CLog.v(tag, "put k=" + k + " v=" + v);
        }
        return dirty;
    }

    /**
     * Same rules as the boolean version, comparing with getLong.
     */
    public static boolean putSharedPreference(String k, long v, String tag) {
        boolean dirty = true;
        final SharedPreferences prefs = Sp.get();
        if (prefs.contains(k)) {
            try {
                if (prefs.getLong(k, v) == v) {
                    CLog.v(tag, "put k=" + k + " v=" + v + " (unchanged)");
                    dirty = false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + k + "," + v +"]");
                // whatever -- treat as dirty
            }
        }
        if (dirty) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(k, v);
            editor.apply();
            CLog.v(tag, "put k=" + k + " v=" + v);
        }
        return dirty;
    }

    public static boolean putSharedPreference(String k, float v, String tag) {
        boolean dirty = true;
        final SharedPreferences prefs = Sp.get();
        if (prefs.contains(k)) {
            try {
                // Compared with ==, so a NaN never matches and is rewritten on every call, while
                // 0.0f and -0.0f count as unchanged.
                if (prefs.getFloat(k, v) == v) {
                    CLog.v(tag, "put k=" + k + " v=" + v + " (unchanged)");
                    dirty = false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + k + "," + v +"]");
                // whatever -- treat as dirty
            }
        }
        if (dirty) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(k, v);
            editor.apply();
            CLog.v(tag, "put k=" + k + " v=" + v);
        }
        return dirty;
    }

    public static boolean putSharedPreference(String k, String v, String tag) {
        boolean dirty = true;
        final SharedPreferences prefs = Sp.get();

        if (prefs.contains(k)) {
            try {
                String s = prefs.getString(k, null);

                // Two nulls count as equal, so passing null for a key that reads back null is
                // treated as unchanged.
                if ((s != null && s.equals(v)) || (s == null && v == null)) {
                    CLog.v(tag, "put k=" + k + " v=" + v + " (unchanged)");
                    dirty = false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (string) [" + k + "," + v +"]");
                // whatever -- treat as dirty
            }
        }
        if (dirty) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Per SharedPreferences.Editor, putString with null removes the key, so contains(k) is
            // false afterwards.
            editor.putString(k, v);
            editor.apply();
            CLog.v(tag, "put k=" + k + " v=" + v);
        }
        return dirty;
    }

    /**
     * Nothing is queued or logged when the key is absent.
     */
    public static void deleteSharedPreference(String k, String tag) {
        final SharedPreferences prefs = Sp.get();
        if (prefs.contains(k)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(k);
            editor.apply();
            CLog.v(tag, "removed k=" + k);
        }
    }

    /**
     * Only records the removal on the caller's editor; the caller must apply or commit it.
     * Presence is checked in the main file, so the editor should belong to that file.
     */
    public static void deleteSharedPreference(SharedPreferences.Editor editor, String k, String tag) {
        final SharedPreferences prefs = Sp.get();
        if (prefs.contains(k)) {
            editor.remove(k);
            CLog.v(tag, "removed k=" + k);
        }
    }

    /**
     * The first call caches a file opened through the application context, and later calls ignore
     * their argument.
     */
    public static synchronized SharedPreferences get(Context context) {
        if (sdkPrefs == null) {
            sdkPrefs = context.getApplicationContext().getSharedPreferences(SDK_PREF_FILE, Context.MODE_PRIVATE);
        }
        return sdkPrefs;
    }

    /**
     * Throws IllegalArgumentException until get(Context) or set has stored an instance.
     */
    public static synchronized SharedPreferences get() {
        if (sdkPrefs == null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        }
        return sdkPrefs;
    }

    public static synchronized SharedPreferences getPersisted(Context context) {
        if (sdkPrefsPersisted == null) {
            sdkPrefsPersisted = context.getApplicationContext().getSharedPreferences(PERSISTED_PREFS_FILE, Context.MODE_PRIVATE);
        }
        return sdkPrefsPersisted;
    }

    /**
     * Later get() calls return the new object; replacing an existing one is logged.
     */
    static synchronized void set(SharedPreferences prefs) {
        if (sdkPrefs != null) {
            CLog.w(TAG, "Replacing shared preferences");
        }
        sdkPrefs = prefs;
    }

    static synchronized void setPersisted(SharedPreferences prefs) {
        if (sdkPrefsPersisted != null) {
            CLog.w(TAG, "Replacing persisted shared preferences");
        }
        sdkPrefsPersisted = prefs;
    }

    /**
     * The value is stored as a string. If both the stored and default strings are null,
     * parseInt(null) throws NumberFormatException and defaultValue is returned. Example: "42"
     * gives 42, "4.2" gives defaultValue.
     */
    public static int getPreferenceAsInteger(SharedPreferences sharedPreferences,
                                             int defaultValue, String key, String defaultValueStr) {
        int value = defaultValue;
        if (sharedPreferences != null) {
            try {
                value = Integer.parseInt(sharedPreferences.getString(key, defaultValueStr));
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    public static int getPreferenceAsPositiveInteger(SharedPreferences sharedPreferences,
                                                     int defaultValue, String key, String defaultValueStr) {
        int value = defaultValue;
        if (sharedPreferences != null) {
            try {
                value = Integer.parseInt(sharedPreferences.getString(key, defaultValueStr));
            } catch (NumberFormatException ignored) {
            }
            // The clamp also covers a negative defaultValue when prefs is non-null, but a null
            // prefs returns defaultValue unclamped. Example: stored "-5" gives 0.
            value = Math.max(0, value); // max(0, (guaranteed non-null) value)
        }
        return value;
    }

    public static float getPreferenceAsFloat(SharedPreferences sharedPreferences,
                                             float defaultValue, String key, String defaultValueStr) {
        float value = defaultValue;
        if (sharedPreferences != null) {
            try {
                // Float.parseFloat(null) throws NullPointerException, not NumberFormatException,
                // so both are caught.
                value = Float.parseFloat(sharedPreferences.getString(key, defaultValueStr));
            } catch (NumberFormatException | NullPointerException ignored) {
            }
        }
        return value;
    }

    public static long getPreferenceAsLong(SharedPreferences sharedPreferences,
                                           long defaultValue, String key, String defaultValueStr) {
        long value = defaultValue;
        if (sharedPreferences != null) {
            try {
                value = Long.parseLong(sharedPreferences.getString(key, defaultValueStr));
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    /**
     * Returns null when neither a stored nor a default string exists, even if defaultValue is
     * non-null; an unparseable string returns defaultValue.
     */
    public static Short getPreferenceAsShort(SharedPreferences sharedPreferences, Short defaultValue, String key, String defaultValueStr) {
        Short value = defaultValue;
        if (sharedPreferences != null) {
            String stringVal = sharedPreferences.getString(key, defaultValueStr);
            if (stringVal == null) {
                return null;
            }
            try {
                value = Short.parseShort(stringVal);
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    public static boolean getBooleanPreference(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (sharedPreferences != null) {
            try {
                // getBoolean throws ClassCastException when the key holds another type; the error
                // is logged and defaultValue returned.
                value = sharedPreferences.getBoolean(key, defaultValue);
            } catch (Exception e) {
                CLog.e(TAG, "getBooleanPreference", e);
            }
        }
        return value;
    }

    /**
     * Returns null for null prefs, a missing key or an outer failure. Tokens that fail to parse
     * are skipped and not trimmed: "1,x,3" gives [1, 3], "1, 2" gives [1], and "" gives an empty
     * list. split drops trailing empty tokens, so "1,2," gives [1, 2].
     */
    public static List<Short> getCsvPreferenceAsListOfShorts(SharedPreferences sharedPreferences, String key) {
        List<Short> list = null;
        if (sharedPreferences != null) {
            String v = sharedPreferences.getString(key, null);
            if (v == null) {
                CLog.v(TAG, "csv null key="+key);
            } else  {
                try {
                    String[] tokens = v.split(",");
                    list = new ArrayList<>();
                    CLog.v(TAG, "storedValue="+v+" length="+tokens.length);
                    for (int i = 0; i < tokens.length; i++) {
                        try {
                            short s = Short.parseShort(tokens[i]);
                            list.add(s);
                        } catch (NumberFormatException nfe) {
                            CLog.e(TAG, "Failed to parse " + tokens[i]);
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "Failed to parse key="+key+" value="+v);
                    list = null;
                    CLog.v(TAG, "csv: null prefs");
                }
            }
        } else {
            CLog.v(TAG, "csv: null prefs");
        }
        return list;
    }

    /**
     * Trims the whole value and each token, and the set merges duplicates: " a, b ,a" gives {a,
     * b}, while "" gives a set holding one empty string. Returns null for null prefs or a missing
     * key.
     */
    public static Set<String> getCsvPreferenceAsSetOfStrings(SharedPreferences sharedPreferences, String key) {
        Set<String> set = null;
        if (sharedPreferences != null) {
            String v = sharedPreferences.getString(key, null);
            if (v == null) {
                CLog.v(TAG, "csv null key="+key);
            } else {
                String[] tokens = v.trim().split(",");
                set = new HashSet<>();
                for (String token : tokens) {
                    set.add(token.trim());
                }
            }
        } else {
            CLog.v(TAG, "csv: null prefs");
        }
        return set;
    }

    /**
     * Serializes into the main file and applies. Any failure, including get() throwing, is logged
     * and not rethrown, so the caller cannot tell that nothing was saved.
     */
    public static<T> void save(String key, T value, Class<T> clazz, String tag) {
        try {
            SharedPreferences p = Sp.get();
            SharedPreferences.Editor editor = p.edit();
            save(editor, key, value, clazz, tag);
            editor.apply();
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    /**
     * Only puts the JSON of value, serialized as clazz, into the caller's editor; the caller must
     * apply or commit it.
     */
    public static<T> void save(SharedPreferences.Editor editor, String key, T value, Class<T> clazz, String tag) {
        try {
            Gson gson = GsonHelper.getGson();
            editor.putString(key, gson.toJson(value, clazz));
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    // loader
    public static<T> T load(String key, Class<T> clazz, String tag) {
        // Returns null for a missing key. On any failure, such as stored JSON that does not fit
        // clazz, the key is removed, so later loads return null instead of failing again.
        try {
            SharedPreferences p = Sp.get();
            String s = p.getString(key, null);
            if (s == null) {
                return null;
            } else {
                Gson gson = GsonHelper.getGson();
                return gson.fromJson(s, clazz);
            }
        } catch (Exception e) {
            CLog.e(tag, "load", e);
            SharedPreferences p = Sp.get();
            p.edit().remove(key).apply();
            return null;
        }
    }
}
