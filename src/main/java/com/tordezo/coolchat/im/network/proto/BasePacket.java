/*
 * Packet contract: header identifiers, sequence number, ACK flag and encoding to a DataBuffer.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 包基类.
 */
public interface BasePacket {
    int typeCode();
    int serviceId();
    int commendId();
    int sequence();

    boolean isACK();

    DataBuffer encode();
}
