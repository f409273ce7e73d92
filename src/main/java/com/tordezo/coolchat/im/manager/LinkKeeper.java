/*
 * Keeps the socket link alive by sending a heartbeat packet every 45 seconds from a repeating
 * AlarmManagerUtil alarm. Each firing checks the enabled flag: when disabled it cancels the alarm
 * instead of sending. When enabled it sends the shared heartbeat packet and retries once on error,
 * and a second failure is only logged. init creates the single instance that instance returns.
 * setEnabled(true) schedules nothing by itself, so start must also be called.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;

import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.HeartbeatPacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.utils.AlarmManagerUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

public class LinkKeeper {
    private static LinkKeeper inst;
    private static final int INTERVAL_SENDING = 45000;

    private Context ctx;
    private AlarmManagerUtil sendingAlarm;
    /**
     * Built once and reused for every heartbeat and retry.
     */
    private HeartbeatPacket heartbeatPacket;

    private boolean enabled;

    public static void init(Context ctx) {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "init");
        if (inst == null) {
            inst = new LinkKeeper(ctx);
        }
    }

    public static LinkKeeper instance() {
        return inst;
    }

    public LinkKeeper(Context ctx) {
        this.ctx = ctx;
        heartbeatPacket = new HeartbeatPacket();

        sendingAlarm = new AlarmManagerUtil(ctx, new AlarmManagerUtil.AlarmManagerUtilListener() {
            @Override
            public void onAlarm() {
                onSendingAlarm();
            }
        }, "sending_heartbeat");
    }

    private void onServerNoAck() {
        LogUtil.e(TagUtil.LINK_HEARTBEAT, "no server heartbeat ack, close the connection && reconnect");
        SocketConnectionController.instance().close();
    }

    /**
     * 定时发送，45秒一次
     */
    private void onSendingAlarm() {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "onSendingAlarm");
        // A disabled keeper cancels its own alarm here, so a repeat still scheduled after
        // disabling stops firing.
        if(!isEnabled()){
            stop();
        }else{
            SocketConnectionController.instance().send(heartbeatPacket, new SocketConnectionController.CallBack() {
                @Override
                public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                    LogUtil.d(TagUtil.LINK_HEARTBEAT, "onResponse +  "+packet);
                }

                @Override
                public void onError(int errorCode, String what) {
                    LogUtil.i(TagUtil.LINK_HEARTBEAT, "sending onError: retry!");
                    reSendHeartbeat();
                }
            });
        }
    }

    private void reSendHeartbeat(){
        SocketConnectionController.instance().send(heartbeatPacket, new SocketConnectionController.CallBack() {
            @Override
            public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                LogUtil.d(TagUtil.LINK_HEARTBEAT, " reSendHeartbeat，onResponse +  "+packet);
            }

            @Override
            public void onError(int errorCode, String what) {

                LogUtil.e(TagUtil.LINK_HEARTBEAT, "reSendHeartbeat onError "+what);

            }
        });

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "setEnabled"+enabled);
        // Disabling cancels the alarm at once instead of waiting for the next firing to notice the
        // flag.
        if(!enabled){
            stop();
        }
        this.enabled = enabled;
    }

    public void start() {
        // Cancels any earlier schedule first, so repeated start calls do not add a second alarm.
        stop();
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "start");
        sendingAlarm.scheduleRepeat(INTERVAL_SENDING);
    }

    public void stop() {
        LogUtil.d(TagUtil.LINK_HEARTBEAT, "stop");
        sendingAlarm.cancelAlarm();
    }
}
