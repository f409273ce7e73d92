/*
 * Parses a whole older-layer response. data holds the UserInfo payload.
 */
package com.tordezo.coolchat.http.entity;

public class UserInfoResult extends BaseEntity {

    private UserInfo data;

    public UserInfo getData() {
        return data;
    }
}
