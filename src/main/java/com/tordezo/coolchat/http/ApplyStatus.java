package com.tordezo.coolchat.http;

/**
 * A teacher application: "1" pending, "2" approved, anything else not applied.
 */
public class ApplyStatus {

    public String status;
}
