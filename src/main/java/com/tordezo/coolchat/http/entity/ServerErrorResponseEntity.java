package com.tordezo.coolchat.http.entity;

/**
 * Stands for an HTTP or transport failure of the older HTTP layer.
 */
public class ServerErrorResponseEntity extends BaseEntity {

    public ServerErrorResponseEntity(int statusCode, String message) {
        setCode(statusCode);
        setErrorMsg(message);
    }
}
