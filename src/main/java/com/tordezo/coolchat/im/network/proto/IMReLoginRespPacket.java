/*
 * Holds the server's reply to a relogin. It echoes the token, device key, role and background
 * flag, which Gson fills and getters read.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 重新登录返回.
 */
public class IMReLoginRespPacket extends IMBasePacket {

    @SerializedName("token")
    private String token;

    @SerializedName("device_key")
    private String deveiceId;

    @SerializedName("role")
    private int role;

    /**
     * A String here, though the request sends is_background as the int 1 or 0.
     */
    @SerializedName("is_background")
    private String isBackground;

    public String getToken() {
        return token;
    }

    public String getDeveiceId() {
        return deveiceId;
    }

    public int getRole() {
        return role;
    }

    public String getIsBackground() {
        return isBackground;
    }

    @Override
    public String toString() {
        // Only role and header are printed, so the token and device key stay out of logs.
        return "IMReLoginRespPacket{" +
                "role=" + role +
                ", header='" + header + '\'' +
                '}';
    }
}
