/*
 * A mutable call bill with a getter and setter for each field. It is Serializable, so it can be
 * carried in an intent or bundle between screens. Like GetStudentResult, it has its own code and
 * errorMsg rather than extending BaseEntity.
 */
package com.tordezo.coolchat.http.entity;

import java.io.Serializable;

/**
 * The bill of a finished call: duration in seconds, amount in cents.
 */
public class PayInfoResult implements Serializable {

    private int code;
    private String errorMsg;
    private String room_id;
    /**
     * Seconds; for example, 90 means a call of one and a half minutes.
     */
    private int duration;
    private String orderId;
    private String studentId;
    private String teacherId;
    /**
     * Cents held as text, such as "150" for 1.50, so it must be parsed before any arithmetic.
     */
    private String totalAmount;
    private int type;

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

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
