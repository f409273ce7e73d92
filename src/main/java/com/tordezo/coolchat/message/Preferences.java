/*
 * Stores the IM user and token as strings in one private SharedPreferences file named
 * ImSharedPreferences, under the keys ImSharedPreferencesUser and ImSharedPreferencesToken.
 */
package com.tordezo.coolchat.message;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private final static String Key = "ImSharedPreferences";
    private static final String Key_User = Key + "User";
    private static final String Key_TOKEN = Key + "Token";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Key, Context.MODE_PRIVATE);
    }

    public static void setUser(Context context, String value) {
        // apply updates memory at once and writes to disk in the background, so a getUser right
        // after already sees the new value.
        getSharedPreferences(context).edit().putString(Key_User, value).apply();
    }

    public static String getUser(Context context) {
        // Null when no user has been saved.
        return getSharedPreferences(context).getString(Key_User, null);
    }

    public static void setToken(Context context, String value) {
        getSharedPreferences(context).edit().putString(Key_TOKEN, value).apply();
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(Key_TOKEN, null);
    }
}
