/*
 * Parses the newer layer's responses into code, message and a typed payload. Callers check that
 * code is 0 before they read data.
 */
package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The server's envelope {"code":0,"message":..,"data":..}; code 0 means success.
 */
public class Result<T> {

    private int code;

    @SerializedName("message")
    private String errorMsg;

    /**
     * Gson leaves this null when the body has no data field.
     */
    private T data;

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
