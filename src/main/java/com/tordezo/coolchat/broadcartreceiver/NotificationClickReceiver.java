/*
 * Single shared receiver that, on its custom click action, brings the app's current screen back to
 * the front, or opens MainActivity when no activity is tracked. Callers register getInstance()
 * with getFilter(), which matches only that action.
 */
package com.tordezo.coolchat.broadcartreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.activity.MainActivity;
import com.tordezo.coolchat.utils.LogUtil;

public class NotificationClickReceiver extends BroadcastReceiver {

    private NotificationClickReceiver() {
    }

    private static NotificationClickReceiver instance;

    public static NotificationClickReceiver getInstance() {
        if (instance == null) {
            instance = new NotificationClickReceiver();
        }
        return instance;
    }

    public static String STATUS_BAR_COVER_CLICK_ACTION = "STATUS_BAR_COVER_CLICK_ACTION";

    private static IntentFilter filter;
    private static final String TAG = NotificationClickReceiver.class.getName();

    /**
     * Built on the first call and reused afterwards.
     */
    public static IntentFilter getFilter() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(STATUS_BAR_COVER_CLICK_ACTION);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(STATUS_BAR_COVER_CLICK_ACTION)) {
            LogUtil.d(TAG, "onReceive:" + STATUS_BAR_COVER_CLICK_ACTION);
            Intent intentAc = new Intent();
            Activity a = AppManager.getInstance().currentActivity();

            if (a != null) {

                LogUtil.d(TAG, a.getClass().getSimpleName());
                // Targets the class of the current activity, so that screen is shown again.
                intentAc.setClass(context, a.getClass());
            } else {
                intentAc.setClass(context, MainActivity.class);
            }

            // NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP
            // reuses the target when it is already on top instead of stacking a copy.
            intentAc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intentAc);
        }
    }
}
