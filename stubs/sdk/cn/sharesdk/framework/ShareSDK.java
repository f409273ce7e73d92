/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK), which no registry serves.
 * It only keeps the context that the app hands it; sharing itself goes through OnekeyShare.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context context;

    public static void initSDK(Context context) {
        ShareSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
