/*
 * Keeps retrying a token re-login after the link is lost, using an alarm with backoff from 1 s up
 * to 15 s. A disconnect event enables retrying and calls start, which tries at once when online
 * and arms the alarm; each alarm runs reconnectImpl, which calls LoginManager.reLogin. A
 * successful re-login disables retrying and marks the link connected, which starts LinkKeeper.
 * Disabling, by setEnabled(false), a kick-off event or LoginManager.stop, cancels the alarm and
 * resets the backoff; shouldStop blocks attempts while disabled or offline.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;

import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.NetworkEvents;
import com.tordezo.coolchat.system.entity.ConnectivityChangeEvent;
import com.tordezo.coolchat.utils.AlarmManagerUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NetworkUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

public class ReConnectManager {
    private static final String TAG = TagUtil.LINK;
    private static ReConnectManager inst;
    private final static long MAX_RECONNECT_INTERVAL = 15000;

    /**
     * Shared backoff state; advanced only by timeToTrigger and reset by stop and connectivity
     * changes.
     */
    ExpoReconnectInterval expoReconnectInterval
            = new ExpoReconnectInterval();
    private Context ctx;
    private boolean enabled;
    private AlarmManagerUtil alarmManagerUtil;
    private boolean isConnected;

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value do not restart LinkKeeper.
     */
    public void setIsConnected(boolean isConnected) {
        if (this.isConnected != isConnected) {
            LogUtil.i(TAG, "Status changed:isConnected = " + isConnected);
            this.isConnected = isConnected;
            if (isConnected) {
                LinkKeeper.instance().setEnabled(true);
                LinkKeeper.instance().start();
            } else {
                LinkKeeper.instance().setEnabled(false);
            }
        }
    }

    public static ReConnectManager instance() {
        return inst;
    }

    /**
     * Creates the singleton once but initialises LinkKeeper on every call.
     */
    public static void init(Context ctx) {
        LogUtil.d(TAG, "init");
        if (inst == null) {
            inst = new ReConnectManager(ctx);
        }

        LinkKeeper.init(ctx);
    }

    public ReConnectManager(Context ctx) {
        this.ctx = ctx;
        EventBus.getDefault().register(this);
        // The alarm armed by scheduleReconnect calls back here and runs reconnectImpl.
        alarmManagerUtil = new AlarmManagerUtil(ctx, new AlarmManagerUtil.AlarmManagerUtilListener() {
            @Override
            public void onAlarm() {
                LogUtil.d(TAG, "ReConnectManager, onAlarm");
                reconnectImpl();
            }
        }, "reconnect_mgr");
    }

    /**
     * Marking the link disconnected first disables LinkKeeper. A failed re-login is only logged;
     * further tries depend on the alarm or later events.
     */
    private void reconnectImpl() {
        LogUtil.w(TAG, "call reconnectImpl");
        if (shouldStop()) {
            LogUtil.w(TAG, "call shouldStop");
            stop();
        } else {
            setIsConnected(false);
            LogUtil.i(TAG, "do reconnectImpl");
            LoginManager.reLogin(ctx, new LoginManager.ReLoginCallback() {
                        @Override
                        public void onReLoginFailed(LoginEvents.ReLoginFailEvent reLoginFailEvent) {
                            LogUtil.i(TAG, "onReLoginFailed:" + reLoginFailEvent.getFailResean());
                        }

                        @Override
                        public void onReLoginOk(LoginEvents.ReLoginOkEvent loginOkEvent) {
                            LogUtil.i(TAG, "onReLoginOk");
                            // Disabling cancels the alarm and resets the backoff, so the next
                            // outage starts again at 1 s.
                            setEnabled(false);

                            setIsConnected(true);
                        }
                    }
            );
        }
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling cancels the alarm and resets the backoff before the flag changes; enabling only
     * sets the flag and schedules nothing until start.
     */
    public void setEnabled(boolean enabled) {
        LogUtil.d(TagUtil.LINK, "setEnabled " + enabled);
        if (!enabled) {
            stop();
        }
        this.enabled = enabled;
    }

    /**
     * When online, one attempt runs right away and the alarm is also armed, e.g. for 1000 ms on
     * the first call after a reset.
     */
    public void start() {
        LogUtil.i(TAG, "start reconnect");
        if (!shouldStop()) {
            if (NetworkUtil.hasActiveNetwork(ctx)) {
                reconnectRightNow();
            }
            scheduleReconnect();
        }
    }

    private void reconnectRightNow() {
        LogUtil.i(TAG, "start reconnectRightNow");
        if (!shouldStop()) {
            reconnectImpl();
        }
    }

    public boolean shouldStop() {
        boolean ret;
        if (!isEnabled()) {
            ret = true;
            LogUtil.d(TAG, "stop because of not enabled");
        } else if (!NetworkUtil.hasActiveNetwork(ctx)) {
            ret = true;
            LogUtil.d(TAG, "stop because of no active network");
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Each call consumes one backoff step, so successive schedules wait 1000, 2000, 4000, 8000,
     * then 15000 ms.
     */
    private void scheduleReconnect() {
        LogUtil.d(TAG, "scheduleReconnect");
        long milliSecondsToTrigger = timeToTrigger();
        LogUtil.d(TAG, "milliSecondsToTrigger:" + milliSecondsToTrigger);
        alarmManagerUtil.schedule(milliSecondsToTrigger);
    }

    private long timeToTrigger() {
        return expoReconnectInterval.interval();
    }

    private void stop() {
        LogUtil.d(TAG, "ReConnectManager stop");
        alarmManagerUtil.cancelAlarm();
        expoReconnectInterval.reset();
    }

    public void onEvent(LoginEvents.KickOffEvent event) {
        LogUtil.d(TAG, "disable because of kickOff");
        setIsConnected(false);
        setEnabled(false);
    }

    /**
     * If a network is now active, the backoff restarts at 1 s and one attempt is made, still
     * blocked while disabled. No alarm is armed here.
     */
    public void onEvent(ConnectivityChangeEvent event) {
        LogUtil.w(TAG, "on connectivity change :" + (NetworkUtil.isOnWIFI(ctx) ? "WIFI" : "mobile"));
        setIsConnected(false);
        if (NetworkUtil.hasActiveNetwork(ctx)) {
            expoReconnectInterval.reset();
            reconnectRightNow();
        }
    }

    public void onEvent(NetworkEvents.DisConnectEvent event) {
        LogUtil.w(TAG, "reconnect server's disConnected, start reconnecting");
        setIsConnected(false);
        // Enabling first is needed because start does nothing while disabled.
        setEnabled(true);
        start();
    }

    private class ExpoReconnectInterval {
        private long t = 1000;

        public void reset() {
            t = 1000;
        }

        /**
         * Returns the current value, then doubles it up to MAX_RECONNECT_INTERVAL: reads give
         * 1000, 2000, 4000, 8000, then 15000, since 16000 is clamped, and 15000 thereafter.
         */
        public long interval() {
            long ret = t;
            if (t < MAX_RECONNECT_INTERVAL) {
                t *= 2;
                if (t >= MAX_RECONNECT_INTERVAL) {
                    t = MAX_RECONNECT_INTERVAL;
                }
            }
            return ret;
        }
    }
}
