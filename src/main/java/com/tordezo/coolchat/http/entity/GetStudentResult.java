/*
 * Plain holder with a getter and setter for each field. Unlike BaseEntity, its errorMsg has no
 * SerializedName, so a parser matching by field name reads the key "errorMsg" rather than
 * "message".
 */
package com.tordezo.coolchat.http.entity;

/**
 * A call that reached a teacher; code 200 comes with the room and the student.
 */
public class GetStudentResult {

    private int code;
    private String errorMsg;
    private String roomId;
    private UserInfo userInfo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
