package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 学生呼叫老师: a random match, or a direct call when tid is given.
 */
public class CallingTeachPacket extends IMBasePacket {

    /**
     * The course type; see ProtoConstants.COURSE_TYPE_DEFAULT.
     */
    @SerializedName("type")
    private int type;

    /**
     * Left out of the body for a random match.
     */
    @SerializedName("tid")
    private Integer teacherId;

    /**
     * Service 10, command 1.
     */
    public CallingTeachPacket(byte type) {
        super(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_CALL_TEACHER);
        this.type = type;
    }

    public CallingTeachPacket(byte type, int teacherId) {
        this(type);
        this.teacherId = teacherId;
    }

    @Override
    public String toString() {
        return "CallingTeachPacket{" +
                "type=" + type +
                ", teacherId=" + teacherId +
                ", header='" + header + '\'' +
                '}';
    }
}
