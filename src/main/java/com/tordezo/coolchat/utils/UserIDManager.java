/*
 * Keeps its two values in a preferences file of their own, separate from ConfigUtil's, so clear()
 * wipes them without touching other settings.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the phone number and the country code of the last login for the login form.
 */
public class UserIDManager {

    private static final String NAME = "user_id_manager";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_COUNTRY_CODE = "country_code";

    private final SharedPreferences preferences;

    public UserIDManager(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getUserName() {
        // Gives an empty string, not null, when nothing has been saved, so a form can show the
        // value directly.
        return preferences.getString(KEY_USER_NAME, "");
    }

    public String getCountryCode() {
        return preferences.getString(KEY_COUNTRY_CODE, "");
    }

    public void clear() {
        // Removes every key in this file, that is, both the number and the country code.
        preferences.edit().clear().commit();
    }

    /**
     * Both values go into one edit and are written together. The second argument is stored as the
     * country code.
     */
    public void setUserNameANDPassword(String userName, String countryCode) {
        preferences.edit().putString(KEY_USER_NAME, userName).putString(KEY_COUNTRY_CODE, countryCode).commit();
    }
}
