package com.tordezo.coolchat.http;

import java.util.List;

/**
 * A page of missed calls: the list holds their times as digit strings.
 */
public class MyBadRecordsResultInfo {

    public List<String> list;
    public int total;
}
