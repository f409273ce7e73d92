/*
 * Plain row model for the order list: OrderListFragment fills it from each ChatRecordsListInfo,
 * and forrole selects the chooseCode sent to order details.
 */
package com.tordezo.coolchat.fragment;

public class MyChatRecordsListAdapterItem {
    public long create_time;
    public String order_id;
    public String total_amount;
    public String called_time;
    public String status;
    public String sid;
    public String tid;
    public String gender;
    public String avatar;
    public String nationality;
    public String name;
    public String type;
    public int forrole;
}
