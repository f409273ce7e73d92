/*
 * Owns the socket thread and matches outgoing requests to their replies. A request sent with a
 * CallBack is stored under a key built from its sequence and type code, and is removed and
 * reported by the reply arriving in onDispatch, by a timeout run on a private looper thread, or by
 * the socket not being connected at send time. Incoming packets with no waiting CallBack are
 * dropped if they are ACKs; otherwise they go to the CallHandler registered for their type code
 * and are answered with an echo of the header, carrying status 404 when no handler exists.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tordezo.coolchat.im.network.SocketThread;
import com.tordezo.coolchat.im.network.proto.AckNoBodyPacket;
import com.tordezo.coolchat.im.network.proto.BasePacket;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import java.util.concurrent.ConcurrentHashMap;

public class SocketConnectionController implements SocketThread.PacketDispatcher {
    private static SocketConnectionController inst;
    private Context ctx;
    private SocketThread socketThread;
    /**
     * Concurrent maps, as entries are added by senders and removed from the dispatch and timeout
     * paths.
     */
    private ConcurrentHashMap<Integer, CallBack> callBackHashMap = new ConcurrentHashMap<>();
    /**
     * Handlers for unsolicited packets by typeCode; registering the same code again replaces the
     * earlier one.
     */
    private ConcurrentHashMap<Integer, CallHandler> callHandlerHashMap = new ConcurrentHashMap<>();

    public void registerCallHandler(int typeCode, CallHandler handler) {
        callHandlerHashMap.put(typeCode, handler);
    }

    public void unregisterCallHandler(int typeCode) {
        callHandlerHashMap.remove(typeCode);
    }

    private LooperThread looperThread;
    private static final String TAG = TagUtil.LINK;
    /**
     * Default reply timeout in milliseconds.
     */
    private static int timeOfOut = 15000;

    public interface CallBack {
        void onResponse(IMHeader imHeader, DataBuffer dataBuffer);

        void onError(int errorCode, String errorMsg);
    }

    public interface CallHandler {
        void onHandle(IMHeader imHeader, DataBuffer dataBuffer);
    }

    public static SocketConnectionController instance() {
        return inst;
    }

    public static void init(Context ctx) {
        LogUtil.d(TAG, "init");
        if (inst == null)
            inst = new SocketConnectionController(ctx);
    }

    public SocketConnectionController(Context ctx) {
        this.ctx = ctx;
        if (looperThread == null) {
            looperThread = new LooperThread();
            looperThread.start();
        }
    }

    /**
     * Each call replaces the current socket thread, releasing the old one first, so later sends go
     * only to the new connection.
     */
    public void connect(String serverIP, int port, SocketThread.ChannelLinkListener channelLinkListener) {
        LogUtil.d(TAG, "connect serverIp:" + serverIP + ", port:" + port);
        if (socketThread != null) {
            socketThread.release();
        }
        try {
            socketThread = new SocketThread(serverIP, port, this, channelLinkListener);
            socketThread.start();
        } catch (Exception ex) {
        }
    }

    public void close() {
        if (socketThread != null) {
            // The thread to release is taken now, so a connect made meanwhile keeps its own.
            final SocketThread closing = socketThread;
            // Release runs on its own thread. The field is not cleared, so isActive relies on the
            // released thread reporting itself disconnected.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closing.release();
                }
            }).start();
        }
    }

    /**
     * A reply must carry the same sequence and type code to match its request. E.g. sequence 7 and
     * type code 1025 give 7 * 31 + 1025 = 1242; large values wrap as Java int arithmetic does.
     */
    public static int calculateHash(BasePacket basePacket) {
        int hash = basePacket.sequence();
        hash = hash * 31 + basePacket.typeCode();
        return hash;
    }

    public boolean isActive() {
        return socketThread != null && socketThread.isConnected();
    }

    /**
     * When not connected, a registered callback is removed and told CODE_SOCKET_NOT_READY at once;
     * without one, the packet is only logged and dropped.
     */
    private void send(BasePacket basePacket) {
        if (!this.isActive()) {
            LogUtil.e(TAG, "socketThread not connected:" + socketThread);
            int hash = calculateHash(basePacket);
            CallBack callBack = callBackHashMap.get(hash);
            if (callBack != null) {
                callBackHashMap.remove(hash);
                callBack.onError(ProtoConstants.CODE_SOCKET_NOT_READY, "socketThread not " +
                        "connected");
            }
        } else {
            LogUtil.d(TagUtil.TCP,
                    "Package Send: Type="
                            + basePacket.serviceId() + "," + basePacket.commendId()
                            + " Serial=" + basePacket.sequence());

            socketThread.send(basePacket.encode());
        }
    }

    public void send(BasePacket basePacket, CallBack callBack) {
        send(basePacket, callBack, timeOfOut);
    }

    /**
     * The callback and its timeout are registered before sending, so a socket that is not ready
     * reports through the callback immediately and a fast reply finds it. With no reply,
     * onError(CODE_SOCKET_NO_ANSWER) runs on the looper thread after timeOut ms.
     */
    public void send(BasePacket basePacket, CallBack callBack, int timeOut) {
        if (callBack == null) {
            send(basePacket);
        } else {
            final int hash = calculateHash(basePacket);
            callBackHashMap.put(hash, callBack);
            looperThread.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // remove() hands the callback to one side only, this or the response.
                    CallBack callBack = callBackHashMap.remove(hash);
                    if (callBack != null) {
                        callBack.onError(ProtoConstants.CODE_SOCKET_NO_ANSWER, "time out");
                    }
                }
            }, timeOut);
            send(basePacket);
        }
    }

    @Override
    public void onDispatch(DataBuffer dataBuffer) {
        IMBasePacket basePacket = new IMBasePacket(dataBuffer);
        IMHeader imHeader = basePacket.getHeader();
        int hash = calculateHash(basePacket);
        // Removed as it is taken, so a timeout firing meanwhile or afterwards finds nothing.
        CallBack callBack = callBackHashMap.remove(hash);
        if (callBack != null) {
            LogUtil.d(TagUtil.TCP, "Package CallBack: Type=" + (int) imHeader.getServiceId()
                    + "," + (int) imHeader.getCommandId() + " Serial=" + imHeader.getSerialId());
            callBack.onResponse(imHeader, dataBuffer);
        } else {
            if (basePacket.isACK()) {
                LogUtil.i(TagUtil.TCP, "Package Discard: Type="
                        + (int) imHeader.getServiceId() + "," + (int) imHeader.getCommandId()
                        + " Serial=" + imHeader.getSerialId());
            } else {
                int typeCode = basePacket.typeCode();
                CallHandler callHandler = callHandlerHashMap.get(typeCode);
                if (callHandler != null) {
                    LogUtil.d(TagUtil.TCP, "Package Handle: Type="
                            + (int) imHeader.getServiceId() + "," + (int) imHeader.getCommandId()
                            + " Serial=" + imHeader.getSerialId());
                    // Copied before the handler runs because the handler receives dataBuffer
                    // itself; the answer reads its body from the copy.
                    DataBuffer copyDataBuffer = dataBuffer.copy();
                    callHandler.onHandle(imHeader, dataBuffer);
                    sendHandledPacketResult(imHeader, copyDataBuffer);
                } else {
                    LogUtil.w(TagUtil.TCP,
                            "Package Unhandled: Type="
                                    + (int) imHeader.getServiceId()
                                    + "," + (int) imHeader.getCommandId()
                                    + " Serial=" + imHeader.getSerialId());

                    sendUnhandledPacketResult(imHeader, dataBuffer);
                }
            }
        }
    }

    /**
     * Reuses the received header with flag set to 1 and the body echoed back as a String; sent
     * without a callback, so no reply is awaited.
     */
    private void sendHandledPacketResult(IMHeader header, DataBuffer dataBuffer) {
        header.setFlag((byte) 1);
        int bodyLen = header.getBodyLen();
        byte[] body = dataBuffer.readBytes(bodyLen);
        BasePacket basePacket = new AckNoBodyPacket(header, new String(body));
        send(basePacket, null);
    }

    private void sendUnhandledPacketResult(IMHeader header, DataBuffer dataBuffer) {
        // Same answer as for a handled packet, but with status code 404.
        header.setStatusCode((short) 404);
        sendHandledPacketResult(header, dataBuffer);
    }

    /**
     * Its Handler, created inside run, executes the reply timeouts on this thread rather than the
     * sender's.
     */
    class LooperThread extends Thread {
        public Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            Looper.loop();
        }
    }
}
