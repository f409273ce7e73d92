/*
 * Role change request on the self-info service with command 1, also used to decode the reply. Gson
 * writes both fields under their Java names, so role 1 encodes as {"role":1,"backgroud":0}.
 */
package com.tordezo.coolchat.im.network.proto;

/**
 * 用户变更角色.
 */
public class ChangeRolePacket extends IMBasePacket {

    /**
     * 用户角色 student  teacher
     */
    private int role;
    private int backgroud;

    public ChangeRolePacket(int role) {
        super(ProtoConstants.SID_SELF_INFO, (byte) 1);
        this.role = role;
        // New packets send backgroud as 0 unless setBackgroud is called before encoding.
        this.backgroud = 0;
    }

    public int getBackgroud() {
        return backgroud;
    }

    public void setBackgroud(int backgroud) {
        this.backgroud = backgroud;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return "ChangeRolePacket{" +
                ", role=" + role +
                ", header='" + header + '\'' +
                '}';
    }
}
