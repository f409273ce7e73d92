package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the older HTTP layer: the whole body is parsed into a subclass, whose "data" field
 * holds the payload.
 */
public class BaseEntity {

    private int code;

    @SerializedName("message")
    private String errorMsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "BaseEntity{code=" + code + ", message='" + errorMsg + "'}";
    }
}
