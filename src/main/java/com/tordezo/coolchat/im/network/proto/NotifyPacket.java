/*
 * Carries a server push notification with Chinese and English titles and contents plus a url. Gson
 * reads and writes each field under the JSON key in its annotation, and the packet is built with
 * the system-notify service id and the push-message command.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

public class NotifyPacket extends IMBasePacket {

    @SerializedName("ch_title")
    public String titleCn;

    @SerializedName("ch_content")
    public String contentCn;

    @SerializedName("en_title")
    public String titleEn;

    @SerializedName("en_content")
    public String contentEn;

    @SerializedName("url")
    public String url;


    public NotifyPacket(int teacherId) {
        super(ProtoConstants.SID_SYS_NOTIFY, ProtoConstants.NOTIFY_MESSAGE);

    }
}
