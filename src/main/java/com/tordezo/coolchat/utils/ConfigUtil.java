/*
 * Keeps one process-wide SharedPreferences file for app settings. Typed get/put pairs read with
 * the caller's default and write synchronously.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store. Each setter writes to storage at once.
 */
public class ConfigUtil {

    private static final String NAME = "coolchat_config";
    private static ConfigUtil instance;

    private final SharedPreferences preferences;

    /**
     * The method is synchronized so that two threads calling it first cannot build two instances.
     * The application context is kept so that the static field never holds an activity passed in.
     */
    public static synchronized ConfigUtil globalInstance(Context context) {
        if (instance == null) {
            instance = new ConfigUtil(context.getApplicationContext());
        }
        return instance;
    }

    private ConfigUtil(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // commit() blocks until the value reaches storage, so a call on the main thread waits on
        // disk. Its boolean result is not passed back to the caller.
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
