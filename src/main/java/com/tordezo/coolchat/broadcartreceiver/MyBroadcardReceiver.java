/*
 * Brings the app's current screen back to the front when a broadcast carrying
 * STATUS_BAR_COVER_CLICK_ACTION arrives, and ignores every other action. AppManager supplies the
 * activity it currently tracks, and a new intent is built for that activity's class. getInstance
 * lazily creates a single shared receiver, since the constructor is private.
 */
package com.tordezo.coolchat.broadcartreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.utils.LogUtil;

public class MyBroadcardReceiver extends BroadcastReceiver {
    private static final String TAG = MyBroadcardReceiver.class.getName();
    private static MyBroadcardReceiver instance;
    /**
     * The action string onReceive compares against.
     */
    public static String STATUS_BAR_COVER_CLICK_ACTION = "STATUS_BAR_COVER_CLICK_ACTION";

    private MyBroadcardReceiver() {

    }

    public static MyBroadcardReceiver getInstance() {
        if (instance == null) {
            instance = new MyBroadcardReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent.getAction().equals(STATUS_BAR_COVER_CLICK_ACTION))){
            LogUtil.d(TAG, "onReceive:" + "STATUS_BAR_COVER_CLICK_ACTION");
            Intent i = new Intent();
            // With no screen tracked there is nothing to bring back.
            if (AppManager.getInstance().currentActivity() == null) {
                return;
            }
            // The intent names only the tracked activity's class and carries no extras.
            Class currentClass = AppManager.getInstance().currentActivity().getClass();
            LogUtil.d(TAG, currentClass.getName());
            i.setClass(context, currentClass);
            // SINGLE_TOP reuses the activity if it is already at the top of its task instead of
            // stacking a copy.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is needed because a receiver's context is not an Activity, and Android
            // rejects startActivity from such a context without it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
