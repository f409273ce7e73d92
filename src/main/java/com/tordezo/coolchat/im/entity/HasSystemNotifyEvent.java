package com.tordezo.coolchat.im.entity;

/**
 * @desc 首页出现超级提醒
 *
 */
public class HasSystemNotifyEvent {

}
