/*
 * Response on the call service whose JSON body carries an order id under "oid", a room id and a
 * TeacherInfo object. IMBasePacket.decode fills these fields through Gson by their JSON names and
 * then attaches the header.
 */
package com.tordezo.coolchat.im.network.proto;

import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.google.gson.annotations.SerializedName;

/**
 * 接收呼叫返回.
 */
public class CallingTeachRespPacket extends IMBasePacket{

    @SerializedName("oid")
    private String orderId;
    @SerializedName("room_id")
    private String roomId;
    @SerializedName("teacher_info")
    private TeacherInfo teacherInfo;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String order_id) {
        this.orderId = order_id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public TeacherInfo getTeacherInfo() {
        return teacherInfo;
    }

    public void setTeacherInfo(TeacherInfo teacherInfo) {
        this.teacherInfo = teacherInfo;
    }

    /**
     * ackType becomes the header's command id under SID_CALL; decoding does not use this
     * constructor.
     */
    public CallingTeachRespPacket(byte ackType) {
        super(ProtoConstants.SID_CALL, ackType);
    }

    @Override
    public String toString() {
        return "CallingTeachPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
