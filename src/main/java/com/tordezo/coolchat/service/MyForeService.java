/*
 * Runs as a started service that puts the app in the foreground behind an ongoing notification.
 * Each onStartCommand registers the shared receiver singleton on the application context for the
 * status-bar click action. It then builds a notification whose tap broadcasts that same action and
 * calls startForeground with it. onDestroy unregisters the same singleton from the same context,
 * so registration and removal stay paired. Binding is not offered.
 */
package com.tordezo.coolchat.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.broadcartreceiver.MyBroadcardReceiver;
import com.tordezo.coolchat.utils.LogUtil;

/**
 * 通过前台service将应用提升到前台进程。
 */
public class MyForeService extends Service {


    private String TAG = MyForeService.class.getName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind-->");
        // Returning null means clients cannot bind; the service is only reachable through
        // startService.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand-->");
        //设置点击广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyBroadcardReceiver.STATUS_BAR_COVER_CLICK_ACTION);
        // The receiver is registered on the application context, and onDestroy must unregister
        // through that same context and singleton instance, or Android throws
        // IllegalArgumentException.
        getApplicationContext().registerReceiver(MyBroadcardReceiver.getInstance(),intentFilter);
        //通知栏
        Intent clickIntent = new Intent(MyBroadcardReceiver.STATUS_BAR_COVER_CLICK_ACTION); //点击通知栏后发送的广播
        // With request code 0 and no flags, the system hands back an existing matching
        // PendingIntent for this action instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, 0);

        //构建前台通知
        final Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_text))
                .setVibrate(new long[]{0, 2000, 1000, 2000}).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND).
                        setTicker(getString(R.string.notification_text)).build();
        // Plain assignment replaces every flag that build() set; ongoing plus no-clear keeps the
        // user from swiping the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        // Id 1 names this notification; startForeground needs a nonzero id.
        startForeground(1, notification);
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return Service.START_NOT_STICKY;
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
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy-->");
        // This undoes the registration made in onStartCommand.
        getApplicationContext().unregisterReceiver(MyBroadcardReceiver.getInstance());
        super.onDestroy();
    }
}
