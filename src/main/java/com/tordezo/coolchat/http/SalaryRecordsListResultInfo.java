/*
 * One page of salary records, plus the total count across all pages.
 */
package com.tordezo.coolchat.http;

import java.util.List;

public class SalaryRecordsListResultInfo {

    public List<SalaryRecordsListInfo> list;
    public int total;
}
