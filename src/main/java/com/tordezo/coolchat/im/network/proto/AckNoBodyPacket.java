/*
 * Builds a reply that reuses the header of the packet being acknowledged, including its serial
 * number, and sends a caller-supplied string as its body.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 用于ACK回复且无内容的包.
 */
public class AckNoBodyPacket extends IMBasePacket {

    private String bodyString;

    //指定的header
    public AckNoBodyPacket(IMHeader ackHeader, String body) {
        this.bodyString = body;
        if (ackHeader != null) {
            try {
                //复制header
                this.header = (IMHeader) ackHeader.clone();
                // encode() later recomputes the length from the body; an empty body keeps it at
                // 20.
                this.header.setWholePacketLen(IMHeader.getHeaderLen());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String generateJsonBody() {
        return bodyString;
    }
}
