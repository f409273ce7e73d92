package com.tordezo.coolchat.im.entity;

/**
 * Desc: 对方在声网房间中离线
 *
 */
public class OppositeOfflineInAgoraRoom {
}
