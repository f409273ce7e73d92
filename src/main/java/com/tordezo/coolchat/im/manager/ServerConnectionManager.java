/*
 * Owns the one socket thread used for the chat server connection and routes outgoing packets to
 * it. connect replaces any existing thread with a new one for the given address; send encodes a
 * packet onto the current thread or, when none has been created yet, posts a
 * SendPacketWhenNotConnectivityEvent instead; close releases the current thread.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;

import com.tordezo.coolchat.im.entity.SendPacketWhenNotConnectivityEvent;
import com.tordezo.coolchat.im.network.SocketThread;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

public class ServerConnectionManager {
    private static final String TAG = TagUtil.LINK;
    private static ServerConnectionManager inst;
    private Context ctx;
    private SocketThread socketThread;

    public static void init(Context ctx) {
        LogUtil.d(TAG, "init");
        if (inst == null) {
            inst = new ServerConnectionManager(ctx);
        }
    }

    public static ServerConnectionManager instance() {
        return inst;
    }

    public ServerConnectionManager(Context ctx) {
        this.ctx = ctx;
    }


    public void connect(String serverIP, int port) {
        LogUtil.d(TAG, "connect serverIp:" + serverIP + ", port:" + port);
        if (socketThread != null) {
            // The old thread is released before its reference is overwritten, after which it can
            // no longer be reached.
            socketThread.release();
        }
        socketThread = new SocketThread(serverIP, port, null, null);
        socketThread.start();
    }

    public void send(IMBasePacket pkt) {
        if (socketThread == null) {
            LogUtil.e(TAG, "socketThread is null");
            EventBus.getDefault().post(new SendPacketWhenNotConnectivityEvent());
        } else {
            socketThread.send(pkt.encode());
        }
    }

    public void close() {
        if (socketThread != null) {
            socketThread.release();
        }
    }
}
