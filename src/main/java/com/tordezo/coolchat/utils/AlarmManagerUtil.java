/*
 * Runs a listener callback when an AlarmManager alarm fires, holding a partial wake lock so the
 * CPU stays on while it runs. The constructor registers a broadcast receiver for an action built
 * from a fixed prefix plus the caller's suffix. schedule and scheduleRepeat create a PendingIntent
 * that broadcasts that action, and the receiver forwards matching broadcasts to onAlarm. The
 * pendingIntent field holds the intent from the last schedule call, and cancelAlarm acts on it.
 */
package com.tordezo.coolchat.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

public class AlarmManagerUtil {

    private static final String TAG = "alarm";

    private final String ACTION_ALARM_PREFIX = "com.tordezo.coolchat.utils.alarm.";

    private Context ctx;

    private AlarmManagerUtilListener listener;

    private String actionSuffix;

    private String action;

    private AlarmManager am;

    private PowerManager pm;

    private PendingIntent pendingIntent ;

    public AlarmManagerUtil(Context ctx, AlarmManagerUtilListener listener, String actionSuffix) {
        this.ctx = ctx;
        this.listener = listener;
        this.actionSuffix = actionSuffix;

        this.am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        this.pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Each suffix gives its own action, so instances with different suffixes only receive
        // their own alarms.
        this.action = ACTION_ALARM_PREFIX + actionSuffix;
        // Registration must come after the action is set, because the filter is built from it.
        registerAlarmBroadcast();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pendingAction = intent.getAction();

            // Only broadcasts whose action equals this instance's action reach the listener.
            if (pendingAction.equals(action)) {
                onAlarm();
            }
        }

    };

    private void registerAlarmBroadcast() {
        LogUtil.d(TAG, "registerAlarmBroadcast");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        ctx.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void onAlarm() {
        LogUtil.d(TAG, "onAlarm");

        if (listener != null && pm != null) {
            // keep the CPU awake while the listener runs
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "coolchat_" + actionSuffix);
            // The lock is released in the finally block, so it is freed even if the listener
            // throws.
            wl.acquire();

            try {
                listener.onAlarm();
            } finally {
                wl.release();
            }
        }
    }

    public void schedule(long milliSecondsToTrigger) {
        LogUtil.d(TAG, "schedule -> milliSecondsToTrigger:" + milliSecondsToTrigger);
        Intent intent = new Intent(action);
        // With request code 0 and flags 0, an earlier PendingIntent for the same action is
        // returned again. A later cancel therefore also removes alarms set by earlier calls.
        pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);

        if (!prepare()) {
            LogUtil.e(TAG, "prepare failed");
        } else {
            cancelAlarm();

            // Below API 19, set already fires at the exact time; from API 19 set may be batched,
            // so setExact is used. Trigger time is wall-clock based: 5000 means now plus 5 s, and
            // the device is woken.
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSecondsToTrigger, pendingIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSecondsToTrigger, pendingIntent);
            }
        }
    }

    public void scheduleRepeat(long interval) {
        LogUtil.d(TAG, action + " scheduleRepeat -> interval:" + interval);
        Intent intent = new Intent(action);

        pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);

        if (!prepare()) {
            LogUtil.e(TAG, action + "prepare failed");
        } else {
            // The first firing comes one interval from now, then one comes every interval. For
            // example, 60000 fires at now+60 s, now+120 s, and so on.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval, interval, pendingIntent);
        }
    }

    /**
     * Cancels any pending alarm for the current intent, and returns false only when no
     * PendingIntent was obtained.
     */
    private boolean prepare() {
        cancelAlarm();

        boolean ready = true;

        if (pendingIntent == null) {
            LogUtil.e(TAG, "create pendingIntent failed");
            ready = false;
        }

        return ready;
    }

    /**
     * Before any schedule call, pendingIntent is null and this does nothing.
     */
    public void cancelAlarm() {
        LogUtil.d(TAG, action + " -> cancelAlarm and pendingIntent = " + pendingIntent);
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
        }
    }

    public static interface AlarmManagerUtilListener {
        public void onAlarm();
    }

}
