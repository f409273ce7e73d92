/*
 * Envelope for the orders list, holding BaseEntity's code and message and, in data, one page of
 * rows.
 */
package com.tordezo.coolchat.http;

import com.tordezo.coolchat.http.entity.BaseEntity;

public class ChatRecordsListResult extends BaseEntity {

    public ChatRecordsListResultInfo data;
}
