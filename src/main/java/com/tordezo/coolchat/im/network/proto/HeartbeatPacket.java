/*
 * Heartbeat on the link service with an empty body, so each one encodes to a bare header with
 * wholePacketLen 20.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 心跳包，告诉服务器 client 仍是存活的.
 */
public class HeartbeatPacket extends IMBasePacket {

    public HeartbeatPacket() {
        super(ProtoConstants.SID_LINK, ProtoConstants.CID_HEARTBEAT);
    }

    @Override
    public String generateJsonBody() {
        return "";
    }

    @Override
    public String toString() {
        return "HeartbeatPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
