/*
 * One page of order rows, plus the total count across all pages.
 */
package com.tordezo.coolchat.http;

import java.util.List;

public class ChatRecordsListResultInfo {

    public List<ChatRecordsListInfo> list;
    public int total;
}
