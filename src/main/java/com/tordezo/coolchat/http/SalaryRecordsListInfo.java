/*
 * One row of a salary/records page: a checkout with its status and amount.
 */
package com.tordezo.coolchat.http;

public class SalaryRecordsListInfo {

    public String id;
    public long checkout_date;
    public String status;
    public String real_amount;
}
