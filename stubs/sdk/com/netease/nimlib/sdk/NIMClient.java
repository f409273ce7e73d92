/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {

    /**
     * Keeps the options; with stored login info the account logs in at once.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimCore.get().init(context, info, options);
    }

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(NimCore.get());
    }

    public static StatusCode getStatus() {
        return NimCore.get().getStatus();
    }
}
