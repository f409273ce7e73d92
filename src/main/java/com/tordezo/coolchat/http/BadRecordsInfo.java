package com.tordezo.coolchat.http;

/**
 * One checkout's bad record; detail is "no answer,complained unpaid,complained paid".
 */
public class BadRecordsInfo {

    private long checkout_date;
    private String cut_payment;
    private String detail;

    public long getCheckout_date() {
        return checkout_date;
    }

    public String getCut_payment() {
        return cut_payment;
    }

    public String getDetail() {
        return detail;
    }
}
