package com.tordezo.coolchat.http.entity;

/**
 * A recharge amount and the bonus that comes with it, both in cents.
 */
public class RechargeItem {

    private int amount;
    private int receive_amount;
    public String description;

    public int getAmount() {
        return amount;
    }

    public int getReceive_amount() {
        return receive_amount;
    }
}
