/*
 * Service and command come from ProtoConstants. Gson writes token, device key, role and the
 * background flag under their JSON names.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 重新登录请求: the stored token on a fresh connection.
 */
public class IMReLoginPacket extends IMBasePacket {

    @SerializedName("token")
    private String token;

    @SerializedName("device_key")
    private String deviceKey;

    @SerializedName("role")
    private int role;

    /**
     * 1 when the relogin happens in the background.
     */
    @SerializedName("is_background")
    private int background;

    /**
     * Service 1, command 2.
     */
    public IMReLoginPacket(String token, String deviceKey, int role, boolean background) {
        super(ProtoConstants.SID_LOGIN, ProtoConstants.CID_RELOGIN);
        this.token = token;
        this.deviceKey = deviceKey;
        this.role = role;
        // The flag is sent as an int, so true becomes 1 and false becomes 0.
        this.background = background ? 1 : 0;
    }

    @Override
    public String toString() {
        // Only role and header are printed, so the token and device key stay out of logs.
        return "IMReLoginPacket{" +
                "role=" + role +
                ", header='" + header + '\'' +
                '}';
    }
}
