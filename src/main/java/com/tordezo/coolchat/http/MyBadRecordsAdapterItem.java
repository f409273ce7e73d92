package com.tordezo.coolchat.http;

/**
 * A row of the missed-call and bad-record lists.
 */
public class MyBadRecordsAdapterItem {

    public long checkout_date;
    public String cut_payment;
    public String detail;
}
