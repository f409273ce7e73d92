/*
 * Sends an alive packet over the socket every five seconds while running. A failed send is retried
 * once, and if the retry also fails, NoAliveResEvent is posted on the EventBus. init must run
 * before instance(), which otherwise returns null. startSendAlivePackage sends at once and
 * schedules a self-reposting Runnable on a Handler. stopSendAlivePackage clears the running flag
 * and removes the pending post, and the flag also halts a run that was already queued.
 */
package com.tordezo.coolchat.im.manager;

import android.os.Handler;

import com.tordezo.coolchat.im.network.proto.AlivePacket;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

/**
 * Desc: 定时 给服务器发 alive 活着的标志
 *
 */
public class AliveManager {


    public class NoAliveResEvent {

    }

    public static AliveManager instance() {
        return instance;
    }

    private static AliveManager instance;
    private static final long INTERVAL_SENDING = 5000;   //5秒

    public static final String COOLCHAT_ALIVE_SEND_THREAD = "CallAliveSendThread";

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the manager. init therefore has to run on a looper thread, and every periodic send runs
     * there.
     */
    private Handler sendAliveHandler = new Handler();

    private boolean isRunning;

    private void sendAlivePacket() {
        LogUtil.d(TagUtil.LINK_ALIVE, "sendAlivePacket");
        SocketConnectionController.instance().send(new AlivePacket(), new SocketConnectionController.CallBack() {
            @Override
            public void onResponse(IMHeader packet, DataBuffer dataBuffer) {

            }

            @Override
            public void onError(int errorCode, String what) {
                LogUtil.d(TagUtil.LINK_ALIVE, "no alive packet response, resending");
                reSendAlivePacket();
            }
        });
    }

    /**
     * 如果第一次没有收到的 alive 服务器响应，那么要 重发一次。
     * 第二次仍失败时发送 NoAliveResEvent。
     */
    private void reSendAlivePacket() {
        LogUtil.i(TagUtil.LINK_ALIVE, "reSendAlivePacket");
        SocketConnectionController.instance().send(new AlivePacket(), new SocketConnectionController.CallBack() {
            @Override
            public void onResponse(IMHeader packet, DataBuffer dataBuffer) {

            }

            @Override
            public void onError(int errorCode, String what) {
                LogUtil.e(TagUtil.LINK_ALIVE, "no alive packet 2 response, errors");
                EventBus.getDefault().post(new NoAliveResEvent());
            }
        });
    }

    private AliveManager(){}

    public static void init() {
        LogUtil.d(TagUtil.LINK_ALIVE, "init");
        if (instance == null) {
            instance = new AliveManager();
        }
    }

    public void startSendAlivePackage() {
        // Guards against starting a second chain of posts; two chains would double the send rate.
        if (isRunning) {
            LogUtil.i(TagUtil.LINK_ALIVE, "already running");
            return;
        } else {
            isRunning = true;
        }

        LogUtil.i(TagUtil.LINK_ALIVE, "startSendAlivePackage");
        sendAlivePacket();
        sendAliveHandler.postDelayed(sentAlivePacketThread, INTERVAL_SENDING);
    }

    public void stopSendAlivePackage() {
        isRunning = false;
        LogUtil.i(TagUtil.LINK_ALIVE, "stopSendAlivePackage");
        sendAliveHandler.removeCallbacks(sentAlivePacketThread);
    }

    /**
     * Never started as a thread; it is only posted to sendAliveHandler as a Runnable, which
     * re-posts itself after each send while isRunning holds.
     */
    private Thread sentAlivePacketThread = new Thread(COOLCHAT_ALIVE_SEND_THREAD) {
        @Override
        public void run() {
            super.run();
            if (isRunning) {
                sendAlivePacket();
                sendAliveHandler.postDelayed(sentAlivePacketThread, INTERVAL_SENDING);
            }
        }
    };
}
