/*
 * Keeps the server connection checked with periodic heartbeat packets. start schedules a repeating
 * send alarm; each send also schedules an ack check, which the server's HeartbeatPacket, delivered
 * through EventBus on the main thread, cancels. If the check fires first, the connection is
 * closed. stop or setEnabled(false) cancels both alarms, and the same instance forwards chat
 * start, offline and end events to AliveManager.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;

import com.tordezo.coolchat.im.entity.ChatAliveEvents;
import com.tordezo.coolchat.im.network.proto.HeartbeatPacket;
import com.tordezo.coolchat.utils.AlarmManagerUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

public class HeartbeatManager {
    private static HeartbeatManager inst;

    /**
     * Creates the single instance on the first call only; instance() returns null until then.
     */
    public static void init(Context ctx) {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "init");
        if (inst == null) {
            inst = new HeartbeatManager(ctx);
        }
    }

    public static HeartbeatManager instance() {
        return inst;
    }

    private Context ctx;
    private boolean enabled;

    /**
     * The ack window (25 * 1000) is shorter than the send interval (45 * 1000), so each ack check
     * comes due before the next heartbeat is sent.
     */
    private final int INTERVAL_SENDING = 45 * 1000;
    private final int INTERVAL_SERVER_RESP = 25 * 1000;

    private AlarmManagerUtil sendingAlarm;
    private AlarmManagerUtil checkServerAckAlarm;

    private HeartbeatPacket heartbeatPacket;

    public HeartbeatManager(Context ctx) {
        this.ctx = ctx;

        // One packet object is built once and resent on every alarm.
        heartbeatPacket = new HeartbeatPacket();

        sendingAlarm = new AlarmManagerUtil(ctx, new AlarmManagerUtil.AlarmManagerUtilListener() {
            @Override
            public void onAlarm() {
                onSendingAlarm();
            }
        }, "sending_heartbeat");

        checkServerAckAlarm = new AlarmManagerUtil(ctx, new AlarmManagerUtil
                .AlarmManagerUtilListener() {
            @Override
            public void onAlarm() {
                onCheckServerAckAlarm();
            }
        }, "check_server_ack_heartbeat");

        // Registration lets the onEventMainThread methods below receive posted events.
        EventBus.getDefault().register(this);
    }

    private void onCheckServerAckAlarm() {
        LogUtil.e(TagUtil.LINK_HEARTBEAT, "no server " +
                "heartbeat ack, close the connection && " +
                "reconnect");
        // Requires ServerConnectionManager.init to have run, since instance() is null before that.
        ServerConnectionManager.instance().close();
    }

    private void onSendingAlarm() {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "onSendingAlarm");
        ServerConnectionManager.instance().send(heartbeatPacket);
        // Scheduled after each send, so a missing ack is caught within one ack window of that
        // send.
        checkServerAckAlarm.schedule(INTERVAL_SERVER_RESP);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "setEnabled" + enabled);
        if (!enabled) {
            stop();
        }
        this.enabled = enabled;
    }

    public void start() {
        // Cancelling first clears any pending ack check and earlier send schedule before
        // scheduling anew.
        stop();

        LogUtil.d(TagUtil.LINK_HEARTBEAT, "start");
        sendingAlarm.scheduleRepeat(INTERVAL_SENDING);
    }

    public void stop() {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "stop");
        checkServerAckAlarm.cancelAlarm();
        sendingAlarm.cancelAlarm();
    }

    /**
     * 收到服务器心跳响应
     *
     * @param pkt
     */
    public void onEventMainThread(HeartbeatPacket pkt) {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "on receiver server's heartbeat ack");
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "cancel checkServerAckAlarm");
        // Only the pending check is cancelled; the repeating send alarm keeps running.
        checkServerAckAlarm.cancelAlarm();
    }

    // for the alive package sender
    public void onEventMainThread(ChatAliveEvents.ChatStartedEvent event) {
        AliveManager.instance().startSendAlivePackage();
    }

    public void onEventMainThread(ChatAliveEvents.ChatOfflineEvent event) {
        AliveManager.instance().stopSendAlivePackage();
    }

    public void onEventMainThread(ChatAliveEvents.ChatEndedEvent event) {
        AliveManager.instance().stopSendAlivePackage();
    }
}
