/*
 * Generic packet with an empty body: the two-argument constructor builds a header for any service
 * and command, and encoding yields just the 20-byte header.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 无参数的包.
 */
public class NoParmPacket extends IMBasePacket {

    /**
     * Leaves header null; it must be set with setHeader before encoding or reading the ids.
     */
    public NoParmPacket() {
    }

    public NoParmPacket(byte serviceId, byte commendId) {
        super(serviceId, commendId);
    }

    @Override
    public String generateJsonBody() {
        return "";
    }

    @Override
    public String toString() {
        return "NoParmPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
