package com.tordezo.coolchat.im.entity;

/**
 * 说明:对方进入房间时（老师和学生），通过event通知另一方
 */
public class OppositeEnterRoom {
}
