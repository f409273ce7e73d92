/*
 * Turns each received broadcast into an empty CallingObject posted on the default EventBus, so
 * subscribers learn of call activity without handling the intent. getInstance lazily creates one
 * shared receiver.
 */
package com.tordezo.coolchat.broadcartreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordezo.coolchat.im.entity.CallingObject;
import com.tordezo.coolchat.utils.LogUtil;

import de.greenrobot.event.EventBus;

public class MyCallingBroadcardReceiver extends BroadcastReceiver {
    private static final String TAG = MyCallingBroadcardReceiver.class.getName();

    private static MyCallingBroadcardReceiver instance;

    public static MyCallingBroadcardReceiver getInstance() {
        if (instance == null) {
            instance = new MyCallingBroadcardReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "onReceive:Intent.action:" + intent.getAction());
        // Both branches post the same event, so an outgoing call and any other action reach
        // subscribers identically.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            EventBus.getDefault().post(new CallingObject());
        } else {
            EventBus.getDefault().post(new CallingObject());
        }

    }
}
