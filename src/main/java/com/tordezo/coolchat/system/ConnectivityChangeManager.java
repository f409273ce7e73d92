/*
 * Turns system connectivity broadcasts into ConnectivityChangeEvent posts on the default EventBus.
 * init creates the single instance once, and the constructor registers a receiver for
 * CONNECTIVITY_ACTION on the given context. unregister removes that receiver and must be called on
 * the same instance before the process ends.
 */
package com.tordezo.coolchat.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tordezo.coolchat.system.entity.ConnectivityChangeEvent;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

/**
 * 注意此管理器需要在进程杀掉之前释放资源
 */
public class ConnectivityChangeManager {

    private Context ctx;

    private static ConnectivityChangeManager inst;

    private static final String TAG = TagUtil.LINK;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "connectivity is changed");

            // An empty event is posted for every change, so subscribers must query the network
            // state themselves.
            EventBus.getDefault().post(new ConnectivityChangeEvent());
        }
    };

    public static ConnectivityChangeManager instance() {

        // This returns null until init has run.
        return inst;
    }

    public static void init(Context ctx) {
        LogUtil.d(TAG, "init");
        // Later calls are ignored, including calls with a different context, so the first context
        // is kept.
        if (inst == null) {
            inst = new ConnectivityChangeManager(ctx);
        }
    }

    /**
     * The constructor is public, so building an instance directly registers a receiver outside the
     * singleton.
     */
    public ConnectivityChangeManager(Context ctx) {

        this.ctx = ctx;
        register();
    }

    public void register() {

        IntentFilter netIntentFilter = new IntentFilter();

        netIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        ctx.registerReceiver(connectionReceiver, netIntentFilter);
    }


    public void unregister() {

        // Calling this twice, or for a receiver that is not registered, makes Android throw
        // IllegalArgumentException.
        ctx.unregisterReceiver(connectionReceiver);
    }


}
