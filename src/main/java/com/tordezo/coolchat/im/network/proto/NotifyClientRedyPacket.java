/*
 * Ready notice on the system-notify service with NOTIFY_CLIENT_REDY as the command; the empty body
 * means it encodes to the 20-byte header only.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 通知客户端已经准备好.
 */
public class NotifyClientRedyPacket extends IMBasePacket {

    public NotifyClientRedyPacket() {
        super(ProtoConstants.SID_SYS_NOTIFY, ProtoConstants.NOTIFY_CLIENT_REDY);
    }

    @Override
    public String generateJsonBody() {
        return "";
    }

    @Override
    public String toString() {
        return "NotifyClientRedyPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
