package com.tordezo.coolchat.im.entity;

/**
 * Posted when a packet is sent while there is no connection.
 */
public class SendPacketWhenNotConnectivityEvent {

}
