/*
 * Converts between the stored user and token strings and the SDK's LoginInfo, giving null unless
 * both are present. For example, a saved user with no token gives null.
 */
package com.tordezo.coolchat.message;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NimPreferences extends Preferences {

    public static LoginInfo getLoginInfo(Context context) {
        String account = getUser(context);
        String token = getToken(context);
        return (account != null && token != null) ? new LoginInfo(account, token) : null;
    }

    public static void setLoginInfo(Context context, String account, String token) {
        setUser(context, account);
        setToken(context, token);
    }
}
