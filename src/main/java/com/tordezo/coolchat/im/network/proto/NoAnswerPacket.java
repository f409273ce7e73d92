/*
 * Carries only the teacher's user id, written by Gson as tid. The constructor fixes the service
 * and command.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 老师未接听.
 */
public class NoAnswerPacket extends IMBasePacket {

    @SerializedName("tid")
    private int teacherUserId;

    /**
     * Service 10, command 6.
     */
    public NoAnswerPacket(int teacherUserId) {
        super(ProtoConstants.SID_CALL, ProtoConstants.CID_TEACHER_REPORT_NO_ANSWER);
        this.teacherUserId = teacherUserId;
    }
}
