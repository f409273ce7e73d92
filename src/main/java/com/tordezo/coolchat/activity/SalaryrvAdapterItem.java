/*
 * One row of the salary list, filled from a record by SalaryrecordsActivity.
 */
package com.tordezo.coolchat.activity;

public class SalaryrvAdapterItem {
    public String id;
    public long create_time;
    public String status;
    public String money;
}
