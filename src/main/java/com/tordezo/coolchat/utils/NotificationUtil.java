/*
 * Shows system notifications whose tap comes back to this app as a package-restricted broadcast
 * and opens the attached URL in WebViewActivity. sendNotification registers the singleton
 * receiver, builds an intent carrying the URL and a per-process random token, wraps it in a
 * PendingIntent and posts the notification under a counter-based id. onReceive acts only when the
 * token matches the current process's value, so intents without a URL or from an earlier process
 * do nothing.
 */
package com.tordezo.coolchat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.WebViewActivity;

import java.util.UUID;

public class NotificationUtil extends BroadcastReceiver {
    private static IntentFilter filter;
    private static BroadcastReceiver instance = new NotificationUtil();
    private static int id;
    private static final String INTENT_ACTION = "NotificationUtil:INTENT_ACTION";
    private static final String URL = "NotificationUtil:url";
    private static final String TOKEN = "NotificationUtil:token";
    /**
     * Generated once per class load; broadcasts carrying any other value are ignored in onReceive.
     */
    private static final String sessionToken = UUID.randomUUID().toString();

    public static BroadcastReceiver getInstance(){
        return instance;
    }

    public static IntentFilter getFilter(){
        // Built lazily, with the single action that sendNotification uses.
        if(filter == null){
            filter = new IntentFilter();
            filter.addAction(INTENT_ACTION);
        }
        return filter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("NotificationUtil", "onReceive + "+intent);
        Bundle bundle = intent.getExtras();
        // Requires both extras and a matching token; notifications sent without a URL carry no
        // bundle and stop here.
        if(bundle != null && sessionToken.equals(bundle.getString(TOKEN))){
            String url = bundle.getString(URL);
            Intent i = WebViewActivity.getLaunchIntent(context, url);
            // NEW_TASK is needed because the receiver's context is not an Activity; SINGLE_TOP
            // reuses a WebViewActivity already on top.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static void sendNotification(Context context, String title, String desc, String url){
        IntentFilter filter = getFilter();
        context.registerReceiver(getInstance(), filter);

        Intent i = new Intent(INTENT_ACTION);
        // Limits delivery to this app's own receivers.
        i.setPackage(context.getPackageName());
        if(!TextUtils.isEmpty(url)) {
            Bundle bundle = new Bundle();
            bundle.putString(URL, url);
            bundle.putString(TOKEN, sessionToken);
            i.putExtras(bundle);
        }

        // FLAG_CANCEL_CURRENT replaces an existing PendingIntent that has the same request code
        // and action, so this notification carries the new extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_small_icon)
                        .setContentTitle(title)
                        .setContentText(desc)
                        .setContentIntent(pi);

        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // A fresh id each call means notifications stack instead of replacing one another.
        mNotifyMgr.notify(id++, notification);
    }
}
