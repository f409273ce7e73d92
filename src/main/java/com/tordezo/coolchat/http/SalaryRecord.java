/*
 * Envelope that API.getSalaryRecord parses the salary/summary body into; data holds the summary.
 */
package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.BaseEntity;

public class SalaryRecord extends BaseEntity {

    private SalaryInfo data;

    public SalaryInfo getData() {
        return data;
    }
}
