package com.tordezo.coolchat.im.entity;

/**
 * What a relogin needs from the stored user.
 */
public class ReLoginParam {

    private int id;
    private String token;
    private int role;

    public ReLoginParam(int id, String token, int role) {
        this.id = id;
        this.token = token;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public int getRole() {
        return role;
    }

    /**
     * The token is left out of logs.
     */
    @Override
    public String toString() {
        return "ReLoginParam{" +
                "id=" + id +
                ", role=" + role +
                '}';
    }
}
