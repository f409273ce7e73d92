/*
 * Fixed 20-byte binary header in front of every packet body. It holds the total length, service
 * and command ids, status code, serial number, sender, two version bytes, a flag and a reserved
 * byte. encode() writes these fields in that order and decode() reads them back in the same order,
 * so the two methods and HEADER_LEN must change together. New headers draw their serial number
 * from a static counter, and typeCode folds the service and command ids into one int.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 数据包头部.
 */
public class IMHeader implements Cloneable {

    /**
     * Must equal the bytes encode writes: 4+1+1+2+4+4+1+1+1+1 = 20.
     */
    public static final int HEADER_LEN = 20;

    /**
     * Shared by all headers: every construction takes the next value, including the blank header
     * that decode then overwrites.
     */
    private static int index = 0;
    /**
     * 序列号
     */
    private int serialId = index++;

    /**
     * 包总长度
     */
    private int wholePacketLen;
    /**
     * 服务ID
     */
    private byte serviceId;
    /**
     * 命令ID
     */
    private byte commandId;
    /**
     * 发送者
     */
    private int sender;
    /**
     * 状态码
     */
    private short statusCode;
    private byte version1;
    private byte version2;
    /**
     * 标记
     */
    private byte flag;
    private byte reserved;

    public IMHeader() {

    }

    /**
     * Builds an outgoing header with version bytes 2 and 3; the packet's encode() fills in the
     * length later.
     */
    public IMHeader(byte serviceid, byte commandid) {
        this.serviceId = serviceid;
        this.commandId = commandid;
        // The field is assigned to itself, so sender stays 0; the same holds for flag below.
        this.sender = sender;
        this.version1 = 0x2;
        this.version2 = 0x3;
        this.flag = flag;
    }

    /**
     * 编码，将包Header对象编码为ByteBuf
     */
    public DataBuffer encode() {

        // The write order below is the wire layout and must match decode.
        DataBuffer outBuffer = new DataBuffer(HEADER_LEN);
        //1. 编码包的长度
        outBuffer.writeInt(wholePacketLen);

        //2. 编码出sid和cid
        outBuffer.writeByte(serviceId);
        outBuffer.writeByte(commandId);

        //3. 编码出statuscode
        outBuffer.writeShort(statusCode);

        //4. 编码serialid
        outBuffer.writeInt(serialId);

        //5. 编码出sender
        outBuffer.writeInt(sender);

        //6. version1
        outBuffer.writeByte(version1);
        //7. version2
        outBuffer.writeByte(version2);
        //8. flag
        outBuffer.writeByte(flag);
        //9. reserved
        outBuffer.writeByte(reserved);

        return outBuffer;
    }

    /**
     * 解码，将Bytebuf解码为Header对象
     *
     * @param inBuffer
     */
    public void decode(DataBuffer inBuffer) {

        // A null buffer leaves every field as it was, including the serial number taken from the
        // counter.
        if (inBuffer == null) {
            return;
        }

        this.wholePacketLen = inBuffer.readInt();//for 4
        this.serviceId = inBuffer.readByte();//for 1
        this.commandId = inBuffer.readByte();//for 1
        this.statusCode = inBuffer.readShort();//for 2
        this.serialId = inBuffer.readInt();//for 4
        this.sender = inBuffer.readInt();//for 4
        this.version1 = inBuffer.readByte();//for 1
        this.version2 = inBuffer.readByte();//for 1
        this.flag = inBuffer.readByte();//for 1
        this.reserved = inBuffer.readByte();//for 1

    }

    public static int getHeaderLen() {
        return HEADER_LEN;
    }

    public int getWholePacketLen() {
        return wholePacketLen;
    }

    public void setWholePacketLen(int wholePacketLen) {
        this.wholePacketLen = wholePacketLen;
    }

    public byte getServiceId() {
        return serviceId;
    }

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public int getSerialId() {
        return serialId;
    }

    public void setSerialId(int serialId) {
        this.serialId = serialId;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public byte getVersion1() {
        return version1;
    }

    public void setVersion1(byte version1) {
        this.version1 = version1;
    }

    public byte getVersion2() {
        return version2;
    }

    public void setVersion2(byte version2) {
        this.version2 = version2;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    /**
     * Example: wholePacketLen 30 gives a 10-byte body, and a header-only packet gives 0.
     */
    public int getBodyLen() {
        return wholePacketLen - HEADER_LEN;
    }

    @Override
    public String toString() {
        return "IMHeader{" +
                "wholePacketLen=" + wholePacketLen +
                ", serviceId=" + serviceId +
                ", commandId=" + commandId +
                ", statusCode=" + statusCode +
                ", serialId=" + serialId +
                ", sender=" + sender +
                ", version1=" + version1 +
                ", version2=" + version2 +
                ", flag=" + flag +
                ", reserved=" + reserved +
                '}';
    }

    public int typeCode() {
        return cTypeCode(this.serviceId, this.commandId);
    }

    /**
     * Example: sid 2 and cid 5 give 2*31+5 = 67. Ids come from signed bytes in typeCode, so values
     * above 127 enter as negatives.
     */
    public static int cTypeCode(int sid, int cid) {
        int result = sid;
        return result * 31 + cid;
    }

    /**
     * Made callable within the package. A shallow copy is enough because every field is a
     * primitive, and since no initializer runs, serialId is kept.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
