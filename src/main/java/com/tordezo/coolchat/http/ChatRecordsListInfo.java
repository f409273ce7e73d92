package com.tordezo.coolchat.http;

/**
 * One row of the order list, with the other side's name and avatar.
 */
public class ChatRecordsListInfo {

    public String order_id;
    public long begin_time;
    public long create_time;
    public String total_amount;
    public String status;
    public String called_time;
    public String sid;
    public String tid;
    public String name;
    public String gender;
    public String avatar;
    public String nationality;
    public String type;
}
