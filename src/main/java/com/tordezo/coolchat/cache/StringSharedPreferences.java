/*
 * Stores one string per name, each in its own private preferences file called
 * "StringSharedPreferences" plus the name, always under key "1".
 */
package com.tordezo.coolchat.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class StringSharedPreferences {
    private static String getCacheFileDirName() {
        return "StringSharedPreferences";
    }

    public static void put(Context context, String fileName, String value) {
        SharedPreferences sp = context.getSharedPreferences(getCacheFileDirName() + fileName, context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background.
        sp.edit().putString("1", value).apply();
    }

    public static String get(Context context, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(getCacheFileDirName() + fileName, context.MODE_PRIVATE);
        return sp.getString("1", null);
    }
}
