/*
 * Keeps a foreground notification up while a conversation is active and drives AliveManager's
 * keep-alive packets for as long as the service lives. Each start request turns the packets on,
 * registers the shared notification click receiver and promotes the service to the foreground
 * under notification id 20. Destroying the service turns the packets off again. Clients that bind
 * get the service object itself through the local binder.
 */
package com.tordezo.coolchat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.broadcartreceiver.NotificationClickReceiver;
import com.tordezo.coolchat.im.manager.AliveManager;

public class ConversationKeepService extends Service {

    public ConversationKeepService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and getService returns this same instance, so it
        // only works for callers in the same process.
        return new ConversationKeepServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request, not only the first, so each startService call reaches
        // AliveManager again.
        AliveManager.instance().startSendAlivePackage();

        IntentFilter filter = NotificationClickReceiver.getFilter();
        getApplicationContext().registerReceiver(NotificationClickReceiver.getInstance(), filter);
        Intent onTouchIntent = new Intent(NotificationClickReceiver.STATUS_BAR_COVER_CLICK_ACTION);
        // Tapping the notification sends the receiver's click action as a broadcast; request code
        // 20 keeps this PendingIntent separate from the one with code 0 in OnlineKeepService.
        PendingIntent i = PendingIntent.getBroadcast(getApplicationContext(), 20, onTouchIntent, 0);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_small_icon)
                .setContentIntent(i)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text_oncall))
                .setVibrate(new long[]{20, 50, 20, 50})
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setTicker(getString(R.string.notification_text_oncall))
                .getNotification();
        // Plain assignment replaces any flags the builder set; FLAG_NO_CLEAR keeps the entry from
        // being cleared by the user.
        notification.flags = Notification.FLAG_NO_CLEAR;
        startForeground(20, notification);
        // If the process is killed the system does not recreate this service, so keep-alive
        // resumes only after a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AliveManager.instance().stopSendAlivePackage();
    }

    public class ConversationKeepServiceBinder extends Binder {

        public ConversationKeepService getService() {
            return ConversationKeepService.this;
        }
    }

}
