package com.tordezo.coolchat.im.network.proto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Big-endian byte buffer of the socket protocol, over a Netty ByteBuf.
 */
public class DataBuffer {

    private final ByteBuf buffer;

    public DataBuffer(int capacity) {
        buffer = Unpooled.buffer(capacity);
    }

    public DataBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public ByteBuf getOrignalBuffer() {
        return buffer;
    }

    public void writeInt(int value) {
        buffer.writeInt(value);
    }

    public void writeShort(short value) {
        buffer.writeShort(value);
    }

    public void writeByte(byte value) {
        buffer.writeByte(value);
    }

    public void writeBytes(byte[] bytes) {
        buffer.writeBytes(bytes);
    }

    /**
     * Appends the readable bytes of the other buffer without consuming them.
     */
    public void writeDataBuffer(DataBuffer other) {
        ByteBuf source = other.buffer;
        buffer.writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public int readInt() {
        return buffer.readInt();
    }

    public short readShort() {
        return buffer.readShort();
    }

    public byte readByte() {
        return buffer.readByte();
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    /**
     * An independent copy of the bytes not read yet.
     */
    public DataBuffer copy() {
        return new DataBuffer(buffer.copy());
    }
}
