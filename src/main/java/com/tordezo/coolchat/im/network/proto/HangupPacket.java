/*
 * Hang-up request on the call service. The inherited Gson body holds only "type", so new
 * HangupPacket(2) sends {"type":2}, which is 10 bytes and makes a 30-byte packet.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 挂断请求.
 */
public class HangupPacket extends IMBasePacket{

    @SerializedName("type")
    private int hangUpType;

    public int getHangUpType() {
        return hangUpType;
    }

    public void setHangUpType(int hangUpType) {
        this.hangUpType = hangUpType;
    }

    public HangupPacket(int hangUpType) {
        super(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_HANGUP);
        this.hangUpType = hangUpType;
    }

}
