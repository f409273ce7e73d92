/*
 * A read-only coupon parsed from JSON. The SerializedName annotations map the snake_case keys
 * end_time, to_available_days and to_expire_days onto camelCase fields. The other fields match
 * their keys by name, and no setters are offered.
 */
package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

public class Coupon {

    private long id;
    private int price;
    private String title;
    private String description;
    @SerializedName("end_time")
    private long endTime;
    @SerializedName("to_available_days")
    private int toAvailableDays;
    @SerializedName("to_expire_days")
    private int toExpireDays;

    public long getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDesctrption() {
        return description;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getToAvailabelDays() {
        return toAvailableDays;
    }

    public int getToExpirderDays() {
        return toExpireDays;
    }
}
