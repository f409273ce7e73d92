package com.tordezo.coolchat.im.entity;

/**
 * @desc 接听中 老师收到学生挂断的信息
 *
 */
public class StudentHasHangUpEvent {
}
