/*
 * Turns system phone activity into an app event. On an outgoing call, or when the phone goes
 * off-hook, it posts a TruePhoneCallingObject on the default EventBus. Instances come from a
 * lazily created shared object.
 */
package com.tordezo.coolchat.broadcartreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.tordezo.coolchat.im.entity.TruePhoneCallingObject;
import com.tordezo.coolchat.utils.LogUtil;

import de.greenrobot.event.EventBus;

public class SystemPhoneCallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallingReceiver";

    private static SystemPhoneCallReceiver instance;

    public static SystemPhoneCallReceiver getInstance() {
        if (instance == null) {
            instance = new SystemPhoneCallReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        LogUtil.d(TAG, "system calling:" + action + " & " + state);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            EventBus.getDefault().post(new TruePhoneCallingObject());
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action) && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            EventBus.getDefault().post(new TruePhoneCallingObject());
        } else {
            return;
        }
        // Reached only after an event was posted.
        LogUtil.i(TAG, "send system calling:" + action + " & " + state);
    }
}
