package com.tordezo.coolchat.http.entity;

/**
 * The account balance in cents.
 */
public class Balance {

    public long balance;
}
