package com.tordezo.coolchat.http.entity;

/**
 * One entry of the fund flow: amount in cents (negative for a payment) and when it happened.
 */
public class BalanceItem {

    public long amount;
    public String description;
    public long create_time;
}
