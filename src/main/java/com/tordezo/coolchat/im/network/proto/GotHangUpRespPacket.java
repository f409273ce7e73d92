/*
 * Hang-up notice on the call service; its JSON field "type" is read into hangUpType.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 通知client 挂断原因.
 */
public class GotHangUpRespPacket extends IMBasePacket {

    @SerializedName("type")
    private int hangUpType;

    public int getHangUpType() {
        return hangUpType;
    }

    public void setHangUpType(int hangUpType) {
        this.hangUpType = hangUpType;
    }

    /**
     * ackType becomes the header's command id under SID_CALL.
     */
    public GotHangUpRespPacket(byte ackType) {
        super(ProtoConstants.SID_CALL, ackType);
    }

    @Override
    public String toString() {
        return "CallingTeachPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
