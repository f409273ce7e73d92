/*
 * Keep-alive report on the link service with an empty body, so it encodes to the 20-byte header
 * alone.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * client 定时向server汇报存活情况的包.
 */
public class AlivePacket extends IMBasePacket {

    public AlivePacket() {
        super(ProtoConstants.SID_LINK, ProtoConstants.CID_CALLING_ALIVE);
    }

    @Override
    public String generateJsonBody() {
        return "";
    }

    @Override
    public String toString() {
        return "AlivePacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
