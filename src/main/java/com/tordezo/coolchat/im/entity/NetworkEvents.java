/*
 * Groups network event types; the nested one marks a lost connection.
 */
package com.tordezo.coolchat.im.entity;

public class NetworkEvents {
    /**
     * 连接断开事件
     */
    public static class DisConnectEvent {

    }
}
