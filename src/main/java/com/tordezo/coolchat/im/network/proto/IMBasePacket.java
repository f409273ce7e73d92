/*
 * Base for all packets: it holds the header and turns a subclass's non-transient fields into a
 * UTF-8 JSON body with Gson. encode() sets the header's whole length to the body length plus 20,
 * then writes the header followed by the body into one buffer. decode() reads the body length
 * given by a header that is already decoded, parses it into the requested class and attaches that
 * header. Packets without a body override generateJsonBody to return an empty string.
 */
package com.tordezo.coolchat.im.network.proto;

import android.text.TextUtils;

import com.tordezo.coolchat.utils.LogUtil;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * 包基类
 */
public class IMBasePacket implements BasePacket {

    private static final String TAG = "IMBasePacket";

    /**
     * One Gson instance shared by all packets, for both encoding and decoding.
     */
    private static Gson gson = new Gson();

    //固定字符集
    private transient Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Transient so that Gson leaves the header out of the JSON body; the header travels separately
     * in binary form.
     */
    protected transient IMHeader header;

    public IMBasePacket() { }

    public IMBasePacket(byte serviceId, byte commendId) {
        header = new IMHeader(serviceId, commendId);
    }

    /**
     * Reads only the 20 header bytes from the front of inbuffer and leaves the body for the
     * caller.
     */
    public IMBasePacket(DataBuffer inbuffer) {
        //解码公共的Header
        IMHeader header = new IMHeader();
        header.decode(inbuffer);

        setHeader(header);
    }

    @Override
    public int typeCode() {
        return header.typeCode();
    }

    @Override
    public int serviceId() { return header.getServiceId(); }

    @Override
    public int commendId() {
        return header.getCommandId();
    }

    @Override
    public int sequence() {
        return header.getSerialId();
    }

    @Override
    public boolean isACK() {
        // Any non-zero flag byte counts as an ACK.
        return header.getFlag() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * 子类需要实现的Encode过程, 将一个包对象编码为字节流
     *
     * @return
     */
    @Override
    public DataBuffer encode() {
        //1. 附加包的方式
        String body = generateJsonBody();
        // The length counts UTF-8 bytes, not characters, so non-ASCII text makes it larger than
        // the string length.
        byte[] bodyBytes = body.getBytes(utf8Charset);
        // Example: a body of {"type":2} is 10 bytes, so wholePacketLen becomes 30.
        header.setWholePacketLen(bodyBytes.length + IMHeader.getHeaderLen());
        DataBuffer bodyBuffer = new DataBuffer(bodyBytes.length);
        bodyBuffer.writeBytes(bodyBytes);

        //2. 最终的拼接
        DataBuffer buffer = new DataBuffer(header.getWholePacketLen());
        // The header goes first, so the length field leads the packet, as SocketThread's
        // length-prefix framing expects.
        buffer.writeDataBuffer(header.encode());
        buffer.writeDataBuffer(bodyBuffer);

        return buffer;
    }

    /**
     * 用Gson生成包Body
     * @return
     */
    public String generateJsonBody() {
        // Serializes the runtime subclass and skips transient and static fields, so only packet
        // fields reach the body.
        String json = gson.toJson(this);
        return json;
    }

    public IMHeader getHeader() {
        return header;
    }

    public void setHeader(IMHeader header) {
        this.header = header;
    }

    /**
     * 获取到Json包，并且最终解析出来整个packet对象
     *
     * @param cls
     * @param header
     * @param in
     * @return
     */
    public static <T extends IMBasePacket> T decode(Class<T> cls, IMHeader header, DataBuffer in) {
        // in must be positioned right after the header; a whole length of 30 means 10 body bytes
        // are read.
        int bodyLenth = header.getBodyLen();
        byte[] dNBytes = in.readBytes(bodyLenth);
        String bodyStr = new String(dNBytes);

        LogUtil.d(TAG, "resp packet body:"+bodyStr);
        T t = null;
        try {
            // An empty body and a parse failure both give an instance built from "{}" with default
            // fields, so the result is not null.
            if (TextUtils.isEmpty(bodyStr)){
                t = gson.fromJson("{}", cls);
            }else {
                t = gson.fromJson(bodyStr, cls);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //解析失败时使用空对象
            t = gson.fromJson("{}", cls);
        }
        // Attached after parsing because the header is transient and never part of the JSON.
        t.setHeader(header);
        return t;
    }

    @Override
    public String toString() {
        return "IMBasePacket{" +
                "utf8Charset=" + utf8Charset +
                ", header=" + header +
                '}';
    }
}
