/*
 * A read-only notice parsed from JSON. The create_time key maps to createTime through the
 * annotation, and the other fields match their keys by name.
 */
package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A notice from the server; type 1 student, 2 teacher, 3 activity, 4 system.
 */
public class Message {

    private long id;
    private String message;
    private String url;
    @SerializedName("create_time")
    private long createTime;
    private int type;

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getType() {
        return type;
    }
}
