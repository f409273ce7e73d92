/*
 * Read-only payload the server pushes after a call. Gson fills the fields from their JSON names,
 * and the getters expose them.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 通话结束后的支付信息, pushed to both sides: duration in seconds, amount in cents.
 */
public class GetPayInfoRespPacket extends IMBasePacket {

    /**
     * Seconds. For example, 125 is 2 minutes 5 seconds.
     */
    @SerializedName("duration")
    private int duration;

    /**
     * Read from the JSON key oid.
     */
    @SerializedName("oid")
    private String orderId;

    @SerializedName("sid")
    private String sid;

    @SerializedName("tid")
    private String tid;

    /**
     * Cents. For example, 1250 is 12.50.
     */
    @SerializedName("total_amount")
    private long total_amount;

    @SerializedName("room_id")
    private String room_id;

    @SerializedName("type")
    private int type;

    public int getDuration() {
        return duration;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSid() {
        return sid;
    }

    public String getTid() {
        return tid;
    }

    public long getTotal_amount() {
        return total_amount;
    }

    public String getRoom_id() {
        return room_id;
    }

    public int getType() {
        return type;
    }
}
