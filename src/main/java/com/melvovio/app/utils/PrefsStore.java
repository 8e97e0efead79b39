/*
 * Reads and writes single string values in private SharedPreferences files chosen by name.
 */
package com.melvovio.app.utils;

import android.content.Context;

/**
 * Strings in named preference files.
 */
public class PrefsStore {

    public static String getString(Context context, String file, String key, String def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply() saves in the background; reads in this process see the value at once.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
