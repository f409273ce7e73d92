/*
 * Holds the server's answer to a login. Gson fills the fields from their JSON names, and only
 * getters read them.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 登录返回. type is 0 for a student and 1 for a teacher.
 */
public class IMLoginRespPacket extends IMBasePacket {

    @SerializedName("user_id")
    private int userId;

    @SerializedName("type")
    private int type;

    /**
     * The token a later relogin sends back through ReLoginParam and IMReLoginPacket.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("nim_id")
    private String nimId;

    @SerializedName("nim_token")
    private String nimToken;

    public int getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public String getNimId() {
        return nimId;
    }

    public String getNimToken() {
        return nimToken;
    }

    @Override
    public String toString() {
        // Leaves out the token, nim_id and nim_token, so logging the packet keeps them out of
        // logs.
        return "IMLoginRespPacket{" +
                "userId=" + userId +
                ", type=" + type +
                ", header='" + header + '\'' +
                '}';
    }
}
