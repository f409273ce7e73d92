/*
 * Saves a UserInfo as Gson JSON in the preferences file named by key, and reads it back.
 */
package com.tordezo.coolchat.cache;

import android.content.Context;
import android.text.TextUtils;

import com.tordezo.coolchat.http.entity.UserInfo;
import com.google.gson.Gson;

public class UserInfoCache {
    public static void put(Context context, String key, UserInfo userInfo) {
        // A null user or key writes nothing and keeps any earlier value.
        if (userInfo == null || key == null)
            return;
        String s = new Gson().toJson(userInfo);
        StringSharedPreferences.put(context, key, s);
    }

    public static UserInfo get(Context context, String key) {
        String s = StringSharedPreferences.get(context, key);
        UserInfo userInfo = null;
        if (!TextUtils.isEmpty(s)) {
            try {
                userInfo = new Gson().fromJson(s, UserInfo.class);
            } catch (Exception ignored) {
            }
        }
        // Null when nothing is stored or the JSON cannot be parsed.
        return userInfo;
    }
}
