package com.tordezo.coolchat.im.network.proto;

/**
 * 心跳包，告诉服务器 client 仍是存活的.
 */
public class HeartbeatPacket extends IMBasePacket {

    /**
     * Service 20, command 1. Header only.
     */
    public HeartbeatPacket() {
        super((byte) 20, (byte) 1);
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
