/*
 * Carries only the English title and content of a push notification. Gson maps them to the same
 * JSON keys as NotifyPacket, and the packet is built with the same service and command ids.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

public class NotifyReviewPacket extends IMBasePacket{

    @SerializedName("en_title")
    public String titleEn;

    @SerializedName("en_content")
    public String contentEn;

    public NotifyReviewPacket() {
        super(ProtoConstants.SID_SYS_NOTIFY, ProtoConstants.NOTIFY_MESSAGE);

    }
}
