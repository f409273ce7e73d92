/*
 * Owns one Netty client connection. The constructor starts a 5-second timeout timer and configures
 * a Bootstrap, and run() then connects on this thread. Incoming bytes are cut into frames by their
 * 4-byte length prefix, wrapped as DataBuffer and handed to the PacketDispatcher; outgoing buffers
 * are written and flushed on the channel. The ChannelLinkListener hears at most one outcome:
 * success from channelActive, or failure from the connect path or the timer, whichever comes
 * first. release() marks the thread released, closes the channel and shuts down the event loop.
 */
package com.tordezo.coolchat.im.network;

import com.tordezo.coolchat.im.entity.NetworkEvents;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 负责处理具体数据包收发的线程.
 */
public class SocketThread extends Thread {

    /**
     * Written by this thread in connect and by the event loop in channelActive; it stays null
     * until one of them runs.
     */
    private Channel channel;
    private NioEventLoopGroup loopGroup;
    private String serverIp;
    private int port;
    private Bootstrap clientBootstrap;
    private ChannelFuture channelFuture;
    /**
     * In milliseconds, as Timer.schedule takes it; this is shorter than the 10-second Netty
     * connect timeout set in initNetty.
     */
    private static final int INIT_TIME_OUT = 5 * 1000;
    private PacketDispatcher packetDispatcher;

    private static final String TAGChannel = "TAGChannel";
    private static final String TAG = TagUtil.LINK;

    /**
     * Once true, a lost connection no longer posts DisConnectEvent.
     */
    private boolean released = false;

    /**
     * 包分发者
     */
    public interface PacketDispatcher {
        void onDispatch(DataBuffer dataBuffer);
    }

    public interface ChannelLinkListener {
        void onSuccess();
        void onFailed();
    }

    /**
     * Volatile because the timer thread, the event loop and this thread all read it;
     * notifyConnectEvent sets it to null after its one call.
     */
    private volatile ChannelLinkListener channelLinkListener;

    public SocketThread(String serverIp, int port, PacketDispatcher dispatcher, ChannelLinkListener channelLinkListener) {
        LogUtil.d(TAG, "constructing SocketThread");
        this.channelLinkListener = channelLinkListener;
        this.packetDispatcher = dispatcher;
        this.serverIp = serverIp;
        this.port = port;
        // The timer starts before initNetty, so if setup throws and the exception is swallowed,
        // the listener still hears of a failure after 5 seconds.
        try {
            startTimeOutTimer();
            initNetty();
        } catch (Exception e) {
        }
    }

    /**
     * 启动超时计时器进行计时
     */
    private void startTimeOutTimer() {
        // The task runs once after INIT_TIME_OUT even when the connect succeeded; by then
        // channelActive has already cleared the listener, so the task does nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This check is not locked; notifyConnectEvent checks again under its lock, so a
                // success that arrived first still wins.
                if (channelLinkListener != null) {
                    notifyConnectEvent(false);
                }
            }
        }, INIT_TIME_OUT);
    }

    /**
     * 初始化Netty
     */
    private void initNetty() {

        LogUtil.d(TAG, " initNetty");
        clientBootstrap = new Bootstrap();
        clientBootstrap
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel nioSocketChannel) throws Exception {
                        // The 4-byte length at offset 0 counts the whole packet including itself,
                        // so the -4 adjustment reads only the remaining bytes. Nothing is
                        // stripped, which keeps the header for IMHeader.decode. Example: a length
                        // of 30 yields one 30-byte frame; lengths above 1024000 are rejected by
                        // the decoder.
                        nioSocketChannel.pipeline().addLast(new LengthFieldBasedFrameDecoder(
                                1024000, 0, 4, -4, 0));
                        // handler is an instance field whose initializer ran before the
                        // constructor body, so it is already set when a channel is initialised.
                        nioSocketChannel.pipeline().addLast(handler);
                    }
                });
        loopGroup = new NioEventLoopGroup();
        clientBootstrap.group(loopGroup);
        // Netty gives up after 10 seconds, but the listener is told of failure after 5; a connect
        // that finishes in between reaches no listener.
        clientBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10 * 1000);
        clientBootstrap.option(ChannelOption.TCP_NODELAY, true);
        clientBootstrap.option(ChannelOption.SO_KEEPALIVE, true);
    }

    /**
     * 接收消息，并派发
     */
    private ChannelInboundHandlerAdapter handler = new ChannelInboundHandlerAdapter() {
        // Each msg is one complete frame from the length decoder, so the cast to ByteBuf holds.
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            channelRecived((ByteBuf) msg);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            // The channel is kept before the listener hears of it, as the listener sends at once
            // and run() may not have stored it yet.
            channel = ctx.channel();
            notifyConnectEvent(true);
        }

        // Fires when the connection drops or is closed; a disconnect event is posted unless
        // release() has run.
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            notifyInactive();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // The inherited call passes the exception on along the pipeline; the channel is not
            // closed here.
            super.exceptionCaught(ctx, cause);
            LogUtil.e(TAG, "exceptionCaught:" + cause);
        }
    };

    /**
     * 判断连接是否正常
     *
     * @return
     */
    public boolean isConnected() {
        // isWritable is false while the outbound buffer is above Netty's high-water mark. A busy
        // but open channel therefore counts as not connected, and closeConnection skips it.
        LogUtil.d(TAGChannel, channel + (channel == null ? "" : "\t" + channel.isWritable() + "\t" + channel.isActive()));
        return channel != null
                && channel.isOpen()
                && channel.isWritable()
                && channel.isActive();
    }

    @Override
    public void run() {
        try {
            // A failed connect makes sync() rethrow its cause, which leaves connect() and is only
            // printed here; the listener then learns of the failure from the timeout timer.
            connect(serverIp, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接服务端
     * @param serverIP
     * @param port
     */
    private void connect(final String serverIP, final int port) {

        LogUtil.d(TAG, " connecting remote Server -> " + serverIP + ":" + port);

        // clientBootstrap is null only when initNetty threw in the constructor.
        if (clientBootstrap != null) {
            try {
                // sync() blocks this thread until the attempt completes; only an interrupt is
                // caught here.
                channelFuture = clientBootstrap.connect(serverIP, port).sync();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the bootstrap is missing or the wait was interrupted, since a
        // successful sync() always assigns the future.
        if (channelFuture == null) {
            LogUtil.e(TAG, " channelFuture is null");
            notifyConnectEvent(false);
        } else {
            channel = channelFuture.channel();
            // The future is already complete after sync(), so Netty runs this listener at once.
            channelFuture.addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    LogUtil.d(TAG, "channelFuture operation：" + channelFuture);
                    if (channelFuture.isSuccess()) {
                        channel = channelFuture.channel();
                        LogUtil.i(TAG, "channelFuture operation ok. channel：" + channel);
                    } else {
                        LogUtil.i(TAG, "channelFuture operation failed：" + channel);
                        notifyConnectEvent(false);
                    }
                }
            });
        }
    }

    /**
     * 通知当前连接情况
     * @param result
     */
    private synchronized void notifyConnectEvent(boolean result) {
        // Synchronized because the timer thread, the event loop and this thread can report at the
        // same moment; clearing the listener makes the first report the only one delivered.
        LogUtil.d(TAG, " notifyConnectEvent result:" + result);
        if (channelLinkListener != null) {
            if (result) {
                channelLinkListener.onSuccess();
            } else {
                channelLinkListener.onFailed();
            }
            channelLinkListener = null;
        }
    }

    /**
     * 断开连接
     */
    public void closeConnection() {
        // Only a channel that passes every isConnected check is closed; a channel that is open but
        // not writable is left as it is.
        if (isConnected()) {
            //通知服务端结束当前连接
            channel.disconnect();
            channel.close();
        }
    }

    /**
     * 通知连接被关闭
     */
    private void notifyInactive() {
        LogUtil.d(TagUtil.LINK, "notifyInactive");
        // A close started by release() stays silent; a drop at any other time posts
        // DisConnectEvent on the default EventBus.
        if (!released) {
            EventBus.getDefault().post(new NetworkEvents.DisConnectEvent());
        }
    }

    /**
     * 关闭连接并释放内存空间
     */
    public void release() {
        LogUtil.d(TagUtil.LINK, "releasing");
        // Set first, so the channelInactive that closeConnection causes below posts no disconnect
        // event.
        released = true;
        if (packetDispatcher != null) {
            // From here on, any frame that still arrives makes receivedMessageDispatchPacket
            // throw.
            packetDispatcher = null;
        }
        closeConnection();
        if (loopGroup != null) {
            // Stops the event loop threads; the termination future is not waited on, so release()
            // can return before they end.
            loopGroup.shutdownGracefully();
            loopGroup.terminationFuture();
        }
    }

    /**
     * 发送数据包
     * @param dataBuffer
     */
    private void channelSend(DataBuffer dataBuffer) {
        // Needs channel to be set, which happens once connect or channelActive has run; the flush
        // sends the bytes at once.
        channel.write(dataBuffer.getOrignalBuffer());
        channel.flush();
    }

    /**
     * 接收数据包
     * @param buffer
     */
    private void channelRecived(ByteBuf buffer) {
        DataBuffer dataBuffer = new DataBuffer(buffer);

        receivedMessageDispatchPacket(dataBuffer);
    }

    /**
     * 发送Packet
     *
     * @param dataBuffer
     */
    public void send(DataBuffer dataBuffer) {

        // A null buffer is ignored rather than sent.
        if (dataBuffer != null) {
            channelSend(dataBuffer);
        }

    }

    /**
     * 分发包给相应的处理者
     *
     * @param dataBuffer
     */
    private void receivedMessageDispatchPacket(DataBuffer dataBuffer) {
        // Thrown after release() has cleared the dispatcher; the exception leaves channelRead and
        // reaches exceptionCaught.
        if (packetDispatcher == null) {
            throw new RuntimeException("PacketDispatcher Can't be null!");
        }

        // Errors inside the dispatcher are logged and kept here, so one bad packet does not travel
        // up the pipeline.
        try {
            packetDispatcher.onDispatch(dataBuffer);
        } catch (Exception e) {
            LogUtil.e(TagUtil.TCP, "Dispatch Packet ERROR:" + e.getCause() + "\n at: \n" + Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        }
    }

}
