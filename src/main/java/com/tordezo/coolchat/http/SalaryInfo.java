/*
 * Read-only salary summary; API.getSalaryRecord receives it as the data of a SalaryRecord. With no
 * setters, its values come only from parsing.
 */
package com.tordezo.coolchat.http;

/**
 * A teacher's salary summary; amounts in cents, times in seconds.
 */
public class SalaryInfo {

    private long week_wages;
    private long accumulate_amount;
    private long balance_time;
    private long checkout_date;

    public long getWeek_wages() {
        return week_wages;
    }

    public long getAccumulate_amount() {
        return accumulate_amount;
    }

    public long getBalance_time() {
        return balance_time;
    }

    public long getCheckout_date() {
        return checkout_date;
    }
}
