/*
 * Response packet type that adds no fields or methods to IMBasePacket.
 */
package com.tordezo.coolchat.im.network.proto;

public class StudentEnterRoomRespPacket extends IMBasePacket {


}
