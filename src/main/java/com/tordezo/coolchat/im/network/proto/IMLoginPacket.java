/*
 * Builds the socket login request. Gson writes the fields under their JSON names next to the
 * header set by the superclass constructor.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 * 登录请求.
 */
public class IMLoginPacket extends IMBasePacket {

    /**
     * Sent under the JSON key mobile together with international_code.
     */
    @SerializedName("mobile")
    private String id;

    @SerializedName("password")
    private String password;

    @SerializedName("device_key")
    private String deviceKey;

    @SerializedName("role")
    private int role;

    @SerializedName("international_code")
    private String internationalAreaCode;

    /**
     * Service 1, command 1.
     */
    public IMLoginPacket(String id, String password, String deviceKey, int role, String internationalAreaCode) {
        super(ProtoConstants.SID_LOGIN, ProtoConstants.CID_LOGIN);
        this.id = id;
        this.password = password;
        this.deviceKey = deviceKey;
        this.role = role;
        this.internationalAreaCode = internationalAreaCode;
    }

    /**
     * Lets a caller replace the password after the packet is built, before it is serialized.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Leaves out password, device key and area code, so the packet can be logged without them.
        return "IMLoginPacket{" +
                "id='" + id + '\'' +
                ", role=" + role +
                ", header='" + header + '\'' +
                '}';
    }
}
