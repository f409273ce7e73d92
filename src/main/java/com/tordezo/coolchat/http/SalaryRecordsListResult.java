/*
 * Envelope that API.getSalaryRecordsList parses into; data holds one page of records.
 */
package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.BaseEntity;

public class SalaryRecordsListResult extends BaseEntity {

    public SalaryRecordsListResultInfo data;
}
