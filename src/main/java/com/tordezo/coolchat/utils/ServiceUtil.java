/*
 * Starts and stops two app services with explicit intents built from Context: OnlineKeepService
 * through the fore-service methods and ConversationKeepService through its own pair. Each method
 * logs its name under the class-name tag before calling startService or stopService.
 * registerReceiver attaches the SystemPhoneCallReceiver singleton to minute ticks.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tordezo.coolchat.broadcartreceiver.SystemPhoneCallReceiver;
import com.tordezo.coolchat.service.ConversationKeepService;
import com.tordezo.coolchat.service.OnlineKeepService;

public class ServiceUtil {
    private static final String TAG = ServiceUtil.class.getName();

    /** 启动前台服务 */
    public static void startForeService(Context ctx) {
        LogUtil.d(TAG, "startForeService");
        Intent intent = new Intent();
        intent.setClass(ctx, OnlineKeepService.class);
        ctx.startService(intent);
    }

    /** 停止前台服务 */
    public static void stopForeService(Context ctx) {
        LogUtil.d(TAG, "stopForeService");
        Intent intent = new Intent();
        intent.setClass(ctx, OnlineKeepService.class);
        ctx.stopService(intent);
    }

    /** 启动服务 */
    public static void startConversationKeepService(Context ctx) {
        LogUtil.d(TAG, "startConversationKeepService");
        Intent intent = new Intent();
        intent.setClass(ctx, ConversationKeepService.class);
        ctx.startService(intent);
    }

    /** 停止服务 */
    public static void stopConversationKeepService(Context ctx) {
        LogUtil.d(TAG, "stopConversationKeepService");
        Intent intent = new Intent();
        intent.setClass(ctx, ConversationKeepService.class);
        ctx.stopService(intent);
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
     * code, which is why this uses registerReceiver instead of a manifest entry.
     */
    private static void registerReceiver(Context ctx) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        SystemPhoneCallReceiver spcr = SystemPhoneCallReceiver.getInstance();
        ctx.registerReceiver(spcr, intentFilter);
    }

}
