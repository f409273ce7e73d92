package com.tordezo.coolchat.http.entity;

/**
 * The answer to a call request; code 200 comes with the teacher and the room.
 */
public class FindTeacherResult {

    private int code;
    private String roomId;
    private TeacherInfo teacherInfo;
    public String orderId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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
}
