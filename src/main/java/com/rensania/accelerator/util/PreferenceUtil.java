/*
 * Reads and writes single values in one private SharedPreferences file, opened from the given
 * context on every call. Each write uses its own editor and apply(), so the value is visible to
 * readers at once and reaches disk in the background. The readers return "", false or the caller's
 * default when a key is absent.
 */
package com.rensania.accelerator.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类, one file "accelerator".
 */
public class PreferenceUtil {

    private static final String NAME = "accelerator";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** "" when absent. */
    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    /**
     * A key that was never saved reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    /**
     * A value must be read with the getter matching how it was saved. Reading a key stored by
     * save(.., long) with getInt, or one stored with saveInt through getLong, throws
     * ClassCastException.
     */
    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void save(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    /** An int (MyVpnService reads the user "type" with getInt); save(.., long) keeps a long. */
    public static void saveInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }
}
