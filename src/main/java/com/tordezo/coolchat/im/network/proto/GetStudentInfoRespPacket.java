/*
 * Response on the call service carrying a room id and a UserInfo under "student_info", read from
 * JSON by Gson.
 */
package com.tordezo.coolchat.im.network.proto;

import com.tordezo.coolchat.http.entity.UserInfo;
import com.google.gson.annotations.SerializedName;

/**
 * 客户端请求学生信息返回.
 */
public class GetStudentInfoRespPacket extends IMBasePacket{

    @SerializedName("room_id")
    private String roomId;

    @SerializedName("student_info")
    private UserInfo studentInfo;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public UserInfo getStudentInfo() {
        return studentInfo;
    }

    public void setStudentInfo(UserInfo studentInfo) {
        this.studentInfo = studentInfo;
    }

    /**
     * ackType becomes the command id under SID_CALL; when decoding, Gson fills the fields by their
     * JSON names and IMBasePacket.decode attaches the header afterwards.
     */
    public GetStudentInfoRespPacket(byte ackType) {
        super(ProtoConstants.SID_CALL, ackType);
    }

    @Override
    public String toString() {
        return "GetStudentInfoRespPacket{" +
                ", header='" + header + '\'' +
                '}';
    }
}
