package com.tordezo.coolchat.im.entity;

/**
 * @desc 上课时接收到alive包回复
 *
 */
public class GetAliveResEvent {
}
