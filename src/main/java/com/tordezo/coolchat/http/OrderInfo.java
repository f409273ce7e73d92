/*
 * Holds one order. Its field names follow the server's snake_case keys, and it is Serializable so
 * it can be passed between screens. fromTeacherInfo and toTeacherInfo convert the teacher side of
 * an order to and from TeacherInfo. choseCode is transient, so it does not survive Java
 * serialization.
 */
package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.utils.NumberUtil;

import java.io.Serializable;

/**
 * One order: a finished call between a student (sid) and a teacher (tid). status is "0" to
 * confirm, "1" rejected, "2" to pay, "3" to evaluate, "4" evaluated; called_time is in seconds,
 * total_amount in cents.
 */
public class OrderInfo implements Serializable {

    private String order_id;
    private String tid;
    private String sid;
    private long create_time;
    private String called_time;
    private String total_amount;
    private String status;
    private String name;
    private String avatar;
    private String nationality;
    private String gender;
    private String recording;
    private String level;
    private String content;
    /**
     * Java serialization skips transient fields, so a deserialized copy has a null choseCode. A
     * value set here lasts only on this instance.
     */
    private transient String choseCode;

    /**
     * An order for the given teacher, to be completed by the caller.
     */
    public static OrderInfo fromTeacherInfo(TeacherInfo teacherInfo) {
        // With a null teacherInfo, an empty order is returned, with every field null or 0.
        OrderInfo orderInfo = new OrderInfo();
        if (teacherInfo != null) {
            // The int user id is stored as a decimal string; for example, 7 becomes "7".
            orderInfo.tid = String.valueOf(teacherInfo.getUserId());
            orderInfo.name = teacherInfo.getRealName();
            orderInfo.avatar = teacherInfo.getAvatar();
            orderInfo.nationality = teacherInfo.getNationality();
        }
        return orderInfo;
    }

    public static TeacherInfo toTeacherInfo(OrderInfo orderInfo) {
        // orderInfo must not be null. A round trip through fromTeacherInfo keeps the id, name,
        // avatar and nationality, while the fifth constructor argument is always null.
        return new TeacherInfo(NumberUtil.toInt(orderInfo.tid), orderInfo.name, orderInfo.avatar, orderInfo.nationality, null);
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getCalled_time() {
        return called_time;
    }

    public void setCalled_time(String called_time) {
        this.called_time = called_time;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    /**
     * gender, recording, level and content have no setters, so they are set only when the order is
     * parsed.
     */
    public String getGender() {
        return gender;
    }

    public String getRecording() {
        return recording;
    }

    public String getLevel() {
        return level;
    }

    public String getContent() {
        return content;
    }

    public String getChoseCode() {
        return choseCode;
    }

    public void setChoseCode(String choseCode) {
        this.choseCode = choseCode;
    }
}
