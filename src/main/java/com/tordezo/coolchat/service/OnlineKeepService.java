/*
 * Keeps the app in the foreground to stay online, apart from calls, by showing a permanent
 * notification whose tap broadcasts NotificationClickReceiver's click action. All setup happens
 * once in onCreate, so later start requests only log. onDestroy undoes the receiver registration
 * made there. Binding is not supported because onBind yields null.
 */
package com.tordezo.coolchat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.broadcartreceiver.NotificationClickReceiver;
import com.tordezo.coolchat.utils.LogUtil;

/**
 * Des:保持在线的Service，和通话无关
 */
public class OnlineKeepService extends Service {

    private String TAG = OnlineKeepService.class.getName();

    public OnlineKeepService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind-->");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand-->");
        // The system does not recreate the service after it is killed, so a new startService is
        // needed to bring the notification back.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind-->");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate-->");
        super.onCreate();
        // The receiver is registered on the application context. The unregister in onDestroy
        // relies on getInstance returning the same receiver object.
        IntentFilter filter = NotificationClickReceiver.getFilter();
        getApplicationContext().registerReceiver(NotificationClickReceiver.getInstance(), filter);
        Intent onTouchIntent = new Intent(NotificationClickReceiver.STATUS_BAR_COVER_CLICK_ACTION);
        PendingIntent i = PendingIntent.getBroadcast(getApplicationContext(), 0, onTouchIntent, 0);//设置点击通知栏时发出的广播
        Notification notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_small_icon)
                .setContentIntent(i)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text_online))
                .setVibrate(new long[]{0, 2000, 1000, 2000})
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setTicker(getString(R.string.notification_text_online))
                .getNotification();
        // FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep the entry from being dismissed. Id 1 keeps it
        // separate from the conversation notification, which uses id 20.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy-->");
        getApplicationContext().unregisterReceiver(NotificationClickReceiver.getInstance());
        super.onDestroy();
    }

}
